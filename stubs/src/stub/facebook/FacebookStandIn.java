// Stand-in for Facebook's servers (see README.md): starts the Graph API (FQL) stand-in on port 443
// and the chat stand-in on port 5222 over one store loaded from a JSON data file. The hosts file
// stubs/hosts points graph.facebook.com and chat.facebook.com at this machine; the Graph key
// store is the JVM's javax.net.ssl.trustStore and serves both HTTPS and the chat's STARTTLS.
package stub.facebook;

import java.io.File;

import javax.net.ssl.SSLContext;

public class FacebookStandIn {
	public final Store store;
	private final GraphServer graph;
	private final ChatServer chat;

	public FacebookStandIn(File dataFile) throws Exception {
		store = new Store(dataFile);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		SSLContext ssl = GraphServer.sslContext(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		graph = new GraphServer(store, new File(dataFile.getAbsoluteFile().getParentFile(), "pics"), ssl, 443);
		chat = new ChatServer(store, ssl, 5222);
	}

	public void stop() throws Exception {
		graph.stop();
		chat.stop();
	}
}
