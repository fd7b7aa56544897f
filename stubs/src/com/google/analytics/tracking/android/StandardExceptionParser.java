// Stand-in for Google Analytics v3 (not served by any registry): describes an exception for an
// exception hit; see README.md.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StackTraceElement[] trace = cause.getStackTrace();
		String where = trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":"
				+ trace[0].getLineNumber() + ")" : "";
		return cause.getClass().getSimpleName() + where + " {" + threadName + "}";
	}
}
