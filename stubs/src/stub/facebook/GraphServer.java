// Stand-in for Facebook's servers (see README.md): HTTPS for graph.facebook.com, answering FQL
// GET requests (/v2.2//fql or /v2.2/fql, parameters access_token and q) and serving the
// placeholder pictures under /pics/.
package stub.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer implements HttpHandler {
	private final Store store;
	private final File picsDir;
	private final HttpsServer server;

	/** The TLS context of the key store, which the chat stand-in's STARTTLS uses too. */
	public static SSLContext sslContext(File keyStore, char[] password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	public GraphServer(Store store, File picsDir, SSLContext ssl, int port) throws Exception {
		this.store = store;
		this.picsDir = picsDir;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/pics/")) {
				File file = new File(picsDir, new File(path).getName());
				if (!file.isFile()) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				}
			} else if (path.replaceAll("/+", "/").matches("(/v\\d+\\.\\d+)?/fql")) {
				Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
				// Tokens here never expire and are not tied to an app. Only a missing token, or
				// one absent from the data file, gets error 190.
				Long viewer = store.uidForToken(params.get("access_token"));
				if (viewer == null) {
					sendError(exchange, 190, "OAuthException", "Invalid OAuth access token.");
				} else {
					sendJson(exchange, 200, fql(viewer, params.get("q")));
				}
			} else {
				// Every path other than /pics/ and /fql gets this error, whereas the Graph API
				// itself also serves objects and edges at other paths.
				sendError(exchange, 803, "OAuthException", "Unknown path " + path);
			}
		} catch (Fql.ParseException e) {
			sendError(exchange, 601, "OAuthException", "(#601) Parser error: " + e.getMessage());
		} catch (JSONException e) {
			sendError(exchange, 601, "OAuthException", "(#601) Parser error: " + e.getMessage());
		}
	}

	/**
	 * A single query gives {"data":[rows]}; a multiquery (a JSON object of named queries) gives
	 * {"data":[{"name":..,"fql_result_set":[rows]}]} in name order.
	 */
	private JSONObject fql(long viewer, String q) throws Fql.ParseException, JSONException {
		if (q == null) {
			throw new Fql.ParseException("no query");
		}
		JSONArray data = new JSONArray();
		if (q.trim().startsWith("{")) {
			JSONObject queries = new JSONObject(q);
			List<String> names = new ArrayList<String>();
			for (Iterator<String> it = queries.keys(); it.hasNext();) {
				names.add(it.next());
			}
			Collections.sort(names);
			for (String name : names) {
				data.put(new JSONObject().put("name", name).put("fql_result_set",
						new JSONArray(Fql.query(store, viewer, queries.getString(name)))));
			}
		} else {
			data = new JSONArray(Fql.query(store, viewer, q));
		}
		return new JSONObject().put("data", data);
	}

	private static Map<String, String> params(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private void sendError(HttpExchange exchange, int code, String type, String message) throws IOException {
		try {
			JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
			sendJson(exchange, 400, new JSONObject().put("error", error));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "text/javascript; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
