// Stand-in for aSmack's SmackAndroid (aSmack is not served by any registry): selects Smack's
// console debugger, as Smack 3.2.1 would otherwise open its Swing debugger; see README.md.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private SmackAndroid() {
	}

	public static SmackAndroid init(Context context) {
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		return new SmackAndroid();
	}
}
