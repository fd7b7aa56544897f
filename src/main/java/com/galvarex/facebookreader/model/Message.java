/*
 * Models one message with display flags, and builds it from a query JSON result or a database
 * cursor. Query strings end with "thread_id =" so callers append the thread id. JSON rows pass
 * through createMSgFromJSONObject, which accepts an attachment as a single object or an array.
 * getStableId derives a numeric id from the part of messageId after "_". createMessageFromCursor
 * reads fixed column positions and marks the message as stored.
 */
package com.galvarex.facebookreader.model;

import android.database.Cursor;

import com.facebook.Response;
import com.galvarex.facebookreader.view.MessageListItemRound;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements HasStableId {
	public boolean isInDB = false;
	public boolean showImage = false;
	public int backgroundColor = 0;
	public boolean isMock = false;
	public boolean isError = false;
	public boolean start = true;
	public boolean end = true;
	public boolean showDate = false;
	public boolean left = true;
	public boolean extended = false;
	public MessageListItemRound.ViewType viewType = null;
	public boolean isFirst = false;
	/**
	 * Every construction takes the next value of the static counter, so each instance in a process
	 * gets a distinct mockId.
	 */
	public int mockId = lastMockId++;
	
	public final static String QUERY_ROOT_FULL = "SELECT" +
			 " message_id, author_id," +
			 " created_time, body," +
			 " source, thread_id," +
			 " attachment" +
			 " FROM message " +
			 " WHERE thread_id =";

	
	/**
	 * Selects fewer columns than QUERY_ROOT_FULL: no body, source or thread_id.
	 */
	public final static String QUERY_ROOT_LIGHT = "SELECT" +
			 " message_id, author_id," +
			 " created_time," +
			 " attachment" +
			 " FROM message " +
			 " WHERE thread_id =";

	public static int lastMockId = 0;
	 
	Long stableId = null;
	String messageId;
	List<Attachment> attachment;
	long autorId;	
	String body;
	Date createdTime;
	long source;
	long threadId;
	boolean hasAttachment = false;
	
	public Message() {
	}
	
	
	/**
	 * With reverseOrder each message is inserted at the head, so the list comes out in the reverse
	 * of the result order. LinkedList keeps each head insert constant time.
	 */
	public static List<Message> constructListFromResponse(final Response response, final boolean reverseOrder) throws JSONException{
		List<Message> messages = new LinkedList<Message>();
		JSONArray data = (JSONArray)response.getGraphObject().getProperty("data");
		for(int i = 0; i < data.length(); i++){
			JSONObject msgObject = data.getJSONObject(i);
			Message msg = createMSgFromJSONObject(msgObject);
			if(reverseOrder){
				messages.add(0, msg);
			}else{
				messages.add(msg);
			}
		}
		
		return messages;
	}
	
	private static Message createMSgFromJSONObject(JSONObject msgObject) throws JSONException {
		Message msg = new Message();
		msg.autorId = Long.parseLong(msgObject.getString("author_id"));
		
		// optJSONObject gives null when attachment is an array or missing, so the array form is
		// tried next.
		JSONObject attachmentObj = msgObject.optJSONObject("attachment");
		
		if(attachmentObj != null){
			msg.attachment = new ArrayList<Attachment>();
			Attachment attachment = Attachment.createAttachmentFromJSONObject(attachmentObj);
			msg.attachment.add(attachment);
		}
		else{
			JSONArray aArray = msgObject.optJSONArray("attachment");
			if(aArray != null){
				msg.attachment = Attachment.constructListFromJSONArray(aArray);
			}
		}
		// The flag is set only for a non-empty attachment list.
		if(msg.attachment != null && msg.attachment.size() > 0){
			msg.hasAttachment = true;
		}
		
		msg.body =  msgObject.getString("body");
		// created_time arrives in seconds and is converted to milliseconds.
		msg.createdTime = new Date(msgObject.getLong("created_time")*1000L);
		msg.messageId = msgObject.getString("message_id");
		msg.source = Long.parseLong(msgObject.getString("source"));
		msg.threadId = Long.parseLong(msgObject.getString("thread_id"));
		return msg;
	}

	/**
	 * Parses the part after the first "_" and caches it. For example, "123_456" gives 456. An id
	 * with no "_" gives 0. A non-numeric second part throws NumberFormatException.
	 */
	@Override
	public long getStableId() {
		if(stableId == null){
			String[] split = messageId.split("_");
			if(split.length < 2){
				stableId = 0L;
			}else{
				stableId = Long.parseLong(split[1]);
			}
		}
		return stableId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public List<Attachment> getAttachment() {
		return attachment;
	}

	public void setAttachment(List<Attachment> attachment) {
		this.attachment = attachment;
	}

	public boolean isInDB() {
		return isInDB;
	}

	public void setInDB(boolean isInDB) {
		this.isInDB = isInDB;
	}

	public long getAutorId() {
		return autorId;
	}

	public void setAutorId(long autorId) {
		this.autorId = autorId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public long getSource() {
		return source;
	}

	public void setSource(long source) {
		this.source = source;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
	
	/**
	 * Creates a mock message carrying only a body.
	 */
	public Message(String body) {
		this();
		this.body = body;
		isMock = true;
	}

	/**
	 * Columns by position: 0 id, 1 author, 2 created time in seconds, 3 body, 4 source, 5
	 * attachment flag, 6 sticker id, 7 thread id.
	 */
	public static Message createMessageFromCursor(Cursor cursor) {
		Message msg = new Message();
		msg.messageId = cursor.getString(0);
		msg.autorId = cursor.getLong(1);
		msg.createdTime = new Date(cursor.getLong(2)*1000L);
		msg.body = cursor.getString(3);
		msg.source = cursor.getLong(4);
		msg.hasAttachment = cursor.getInt(5) > 0;
		String stickerId = cursor.getString(6);
		// A sticker attachment is rebuilt only when the flag is set and a sticker id is present.
		if(msg.hasAttachment && stickerId != null){
			msg.attachment = new ArrayList<Attachment>();
			Attachment attachment = new Attachment();
			attachment.stickerId = stickerId;
			msg.attachment.add(attachment);
		}
		msg.threadId = cursor.getLong(7);
		msg.isInDB = true;
		return msg;
		
	}




	public boolean hasAttachment() {
		return hasAttachment;
	}


	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}


	/**
	 * Turns the stored milliseconds back into seconds, the reverse of the *1000 applied when
	 * parsing.
	 */
	public long getTimestamp() {
		return createdTime.getTime()/1000L;
	}
}
