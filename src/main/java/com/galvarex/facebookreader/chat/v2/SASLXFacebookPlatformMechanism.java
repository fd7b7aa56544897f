package com.galvarex.facebookreader.chat.v2;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * SASL mechanism X-FACEBOOK-PLATFORM: the user name slot carries the application id and the
 * password slot the access token. The server's challenge gives method and nonce; the response
 * returns them with the token, the application id, a call id and the version.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	public static final String NAME = "X-FACEBOOK-PLATFORM";

	private String apiKey;
	private String accessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey;
		this.accessToken = accessToken;
		this.hostname = host;
		getSASLAuthentication().send(new AuthMechanism(NAME, ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		getSASLAuthentication().send(new Response(Base64.encodeBytes(getResponse(challenge, apiKey, accessToken).getBytes("UTF-8"), Base64.DONT_BREAK_LINES)));
	}

	/**
	 * The answer, before encoding, to a base64 challenge such as
	 * "version=1&method=auth.xmpp_login&nonce=N".
	 */
	static String getResponse(String challenge, String apiKey, String accessToken) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (challenge != null) {
			for (String pair : new String(Base64.decode(challenge), "UTF-8").split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2) {
					params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
				}
			}
		}
		return "method=" + encode(params.get("method")) + "&nonce=" + encode(params.get("nonce")) + "&access_token="
				+ encode(accessToken) + "&api_key=" + encode(apiKey) + "&call_id=" + System.currentTimeMillis() + "&v=1.0";
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
