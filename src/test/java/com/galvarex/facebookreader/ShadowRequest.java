package com.galvarex.facebookreader;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The host's network stack: the SDK asks for chunked streaming on every connection, which Android
 * ignores on a GET and the JVM refuses. This opens the connection as Android would.
 */
@Implements(Request.class)
public class ShadowRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", (String) ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
