/*
 * Plain holder for a message body, the date a send was requested and a fetched Message, with
 * package-visible fields filled by the constructor.
 */
package com.galvarex.facebookreader.chat.v2;

import com.galvarex.facebookreader.model.Message;

import java.util.Date;

public class ChatMessage {
    String body;
    Date sendRequestDate;
    Message fetchedMessage;

    public ChatMessage(String body, Date sendRequestDate, Message fetchedMessage) {
        this.body = body;
        this.sendRequestDate = sendRequestDate;
        this.fetchedMessage = fetchedMessage;
    }
}
