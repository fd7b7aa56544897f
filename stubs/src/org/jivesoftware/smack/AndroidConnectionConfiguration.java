// Stand-in for aSmack's AndroidConnectionConfiguration (aSmack is not served by any registry):
// Smack 3.2.1's configuration for a fixed host and port; see README.md.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port) throws XMPPException {
		super(host, port);
	}
}
