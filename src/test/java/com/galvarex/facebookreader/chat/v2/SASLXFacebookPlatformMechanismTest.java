/*
 * Checks that getResponse answers a Base64 challenge by echoing its method and nonce, then adding
 * the form-encoded token, the API key, a numeric call_id and v=1.0.
 */
package com.galvarex.facebookreader.chat.v2;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.util.Base64;
import org.junit.Test;

public class SASLXFacebookPlatformMechanismTest {

	@Test
	public void theResponseReturnsMethodAndNonceWithTokenAndApplication() throws Exception {
		String challenge = Base64.encodeBytes("version=1&method=auth.xmpp_login&nonce=AB%2B12".getBytes("UTF-8"));
		String response = SASLXFacebookPlatformMechanism.getResponse(challenge, "42", "TOKEN 1");
		// The nonce stays percent-encoded as received, while the space in the token becomes +.
		assertTrue(response, response.matches("method=auth.xmpp_login&nonce=AB%2B12&access_token=TOKEN\\+1&api_key=42&call_id=\\d+&v=1.0"));
	}
}
