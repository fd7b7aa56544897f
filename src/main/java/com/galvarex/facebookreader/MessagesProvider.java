/*
 * Holds a context and declares a message-list change listener with a reload flag.
 */
package com.galvarex.facebookreader;

import android.content.Context;

public class MessagesProvider {
	Context context;
	
	public interface MessagesListener {
		public void onMessagesListChanged(boolean reload);
	}
}
