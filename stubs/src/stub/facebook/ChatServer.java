// Stand-in for Facebook's servers (see README.md): XMPP chat for chat.facebook.com:5222. STARTTLS
// with the Graph stand-in's key, SASL X-FACEBOOK-PLATFORM against the store's access tokens, resource
// binding, session, roster; a chat message from A to -B@chat.facebook.com is stored in the
// one-to-one thread of A and B and delivered to B's open connections.
package stub.facebook;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ChatServer {
	static final String DOMAIN = "chat.facebook.com";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";

	private final Store store;
	private final SSLContext ssl;
	private final ServerSocket serverSocket;
	private final List<Connection> connections = new ArrayList<Connection>();
	private final SecureRandom random = new SecureRandom();

	public ChatServer(Store store, SSLContext ssl, int port) throws IOException {
		this.store = store;
		this.ssl = ssl;
		serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Connection connection = new Connection(serverSocket.accept());
						Thread reader = new Thread(connection, "xmpp-connection");
						reader.setDaemon(true);
						reader.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "xmpp-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		List<Connection> open;
		synchronized (connections) {
			open = new ArrayList<Connection>(connections);
		}
		for (Connection connection : open) {
			connection.close();
		}
	}

	/** An XML element of a stanza. */
	static class Element {
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();

		Element(String name) {
			this.name = name;
		}

		Element child(String childName) {
			for (Element child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}
	}

	private class Connection implements Runnable {
		private final Socket socket;
		private Reader in;
		private OutputStream out;
		private boolean secure;
		private Long uid;
		private String nonce;
		private String jid;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				List<Element> open = new ArrayList<Element>();
				String tag;
				while ((tag = readTag(open)) != null) {
					if (tag.startsWith("?") || tag.startsWith("!")) {
						continue;
					}
					if (tag.startsWith("/")) {
						if (tag.substring(1).trim().equals("stream:stream")) {
							send("</stream:stream>");
							break;
						}
						Element done = open.remove(open.size() - 1);
						if (open.isEmpty()) {
							stanza(done);
						}
						continue;
					}
					boolean empty = tag.endsWith("/");
					Element element = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
					if (element.name.equals("stream:stream")) {
						openStream();
					} else if (empty && open.isEmpty()) {
						stanza(element);
					} else {
						if (!open.isEmpty()) {
							open.get(open.size() - 1).children.add(element);
						}
						if (!empty) {
							open.add(element);
						}
					}
				}
			} catch (Exception e) {
				// the peer went away
			} finally {
				close();
			}
		}

		/** Reads up to the next tag, adding the text before it to the open element. */
		private String readTag(List<Element> open) throws IOException {
			StringBuilder text = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '<') {
				text.append((char) c);
			}
			if (c == -1) {
				return null;
			}
			if (!open.isEmpty()) {
				open.get(open.size() - 1).text.append(unescape(text.toString()));
			}
			StringBuilder tag = new StringBuilder();
			char quote = 0;
			while ((c = in.read()) != -1 && (c != '>' || quote != 0)) {
				if (quote == 0 && (c == '"' || c == '\'')) {
					quote = (char) c;
				} else if (c == quote) {
					quote = 0;
				}
				tag.append((char) c);
			}
			return c == -1 ? null : tag.toString().trim();
		}

		private Element parseTag(String tag) {
			String[] parts = tag.split("\\s+", 2);
			Element element = new Element(parts[0]);
			if (parts.length > 1) {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
						.matcher(parts[1]);
				while (m.find()) {
					element.attributes.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
				}
			}
			return element;
		}

		private void openStream() throws IOException {
			StringBuilder features = new StringBuilder("<stream:features>");
			if (!secure) {
				features.append("<starttls xmlns='" + TLS + "'/>");
			}
			if (uid == null) {
				features.append("<mechanisms xmlns='" + SASL + "'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>");
			} else {
				features.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>");
				features.append("<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
			}
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
					+ Long.toHexString(random.nextLong()) + "' from='" + DOMAIN + "' version='1.0'>" + features
					+ "</stream:features>");
		}

		private void stanza(Element stanza) throws Exception {
			if (stanza.name.equals("starttls") && !secure) {
				send("<proceed xmlns='" + TLS + "'/>");
				SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				tls.setUseClientMode(false);
				tls.startHandshake();
				synchronized (this) {
					in = new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8);
					out = tls.getOutputStream();
					secure = true;
				}
			} else if (stanza.name.equals("auth")) {
				if (!"X-FACEBOOK-PLATFORM".equals(stanza.attributes.get("mechanism"))) {
					send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
					return;
				}
				nonce = Long.toHexString(random.nextLong());
				String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
				send("<challenge xmlns='" + SASL + "'>"
						+ Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
			} else if (stanza.name.equals("response")) {
				Map<String, String> params = new HashMap<String, String>();
				String decoded = new String(Base64.getMimeDecoder().decode(stanza.text.toString().trim()), StandardCharsets.UTF_8);
				for (String pair : decoded.split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				Long user = store.uidForToken(params.get("access_token"));
				if (nonce != null && nonce.equals(params.get("nonce")) && "auth.xmpp_login".equals(params.get("method"))
						&& user != null && params.get("api_key") != null && !params.get("api_key").isEmpty()) {
					uid = user;
					send("<success xmlns='" + SASL + "'/>");
				} else {
					send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
				}
				nonce = null;
			} else if (uid == null) {
				send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			} else if (stanza.name.equals("iq")) {
				iq(stanza);
			} else if (stanza.name.equals("message") && stanza.child("body") != null) {
				String to = stanza.attributes.get("to");
				long target = Long.parseLong(to.substring(1, to.indexOf('@')));
				String body = stanza.child("body").text.toString();
				store.chat(uid, target, body);
				String packet = "<message from='-" + uid + "@" + DOMAIN + "' to='-" + target + "@" + DOMAIN
						+ "' type='chat'><body>" + escape(body) + "</body></message>";
				synchronized (connections) {
					for (Connection connection : connections) {
						if (Long.valueOf(target).equals(connection.uid) && connection.jid != null) {
							connection.send(packet);
						}
					}
				}
			}
		}

		private void iq(Element iq) throws Exception {
			String id = iq.attributes.get("id");
			String type = iq.attributes.get("type");
			// An iq of type get or set whose child is neither bind nor a roster query still gets
			// an empty result here, whereas XMPP requires an error reply such as
			// service-unavailable for a payload the server does not handle.
			if (!"get".equals(type) && !"set".equals(type)) {
				return;
			}
			String payload = "";
			if (iq.child("bind") != null) {
				Element resource = iq.child("bind").child("resource");
				jid = "-" + uid + "@" + DOMAIN + "/" + (resource != null ? resource.text.toString().trim() : "stand-in");
				payload = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + escape(jid) + "</jid></bind>";
				synchronized (connections) {
					connections.add(this);
				}
			} else if (iq.child("query") != null && "jabber:iq:roster".equals(iq.child("query").attributes.get("xmlns"))) {
				StringBuilder roster = new StringBuilder("<query xmlns='jabber:iq:roster'>");
				synchronized (store) {
					for (long[] pair : store.friends) {
						long friend = pair[0] == uid ? pair[1] : pair[1] == uid ? pair[0] : 0;
						JSONObject user = store.users.get(friend);
						if (user != null) {
							roster.append("<item jid='-" + friend + "@" + DOMAIN + "' name='" + escape(user.optString("name"))
									+ "' subscription='both'/>");
						}
					}
				}
				payload = roster.append("</query>").toString();
			}
			send("<iq type='result' id='" + escape(id) + "'" + (jid != null ? " to='" + escape(jid) + "'" : "") + ">" + payload + "</iq>");
		}

		private synchronized void send(String xml) throws IOException {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void close() {
			synchronized (connections) {
				connections.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}
}
