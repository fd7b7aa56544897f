/*
 * Callback contract through which FbChat reports incoming messages, send outcomes and connection
 * state changes to its registered listeners.
 */
package com.galvarex.facebookreader.chat.v2;

import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;

public interface ChatChangeHandler {
    void onMessageReceived(String body, User from);
    void onMessageSendingFailed(Message message);
    void onMessageSent(Message message);
    void onConnectedToChat();
    void onDisconnectedFromChat();
    void onConnectionToChatFailed();
}
