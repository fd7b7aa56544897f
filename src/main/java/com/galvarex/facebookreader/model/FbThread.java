/*
 * Models one message thread and builds it from either a query JSON result or a local database
 * cursor. The static FQL strings and builders produce the thread queries whose rows feed
 * constructListFromJSONArray or constructListFromResponse. A cursor row is read by fixed column
 * position through createThreadFromCursor. For display, getPraparedAuthorIds merges authors and
 * recipients without the current user. initHelperFields then fills a set of lazily cached fields
 * (user list text, dot color, image user, emoticon snippet) that later getters return without
 * recomputing.
 */
package com.galvarex.facebookreader.model;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.util.Log;

import com.facebook.Response;
import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.PrivyApplication;
import com.galvarex.facebookreader.R;
import com.galvarex.facebookreader.util.EmoticonsHelper;
import com.galvarex.facebookreader.util.MessageHelper;
import com.galvarex.facebookreader.view.ThreadListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbThread implements HasStableId{
	
	/**
	 * Selects every thread column from folder 0; callers append further AND conditions and
	 * ordering after the trailing space.
	 */
	public final static String FQL_ROOT = "SELECT folder_id, " +
			 " message_count, object_id," +
			 " originator, parent_message_id," +
			 " parent_thread_id," +
			" recent_authors, recipients," +
			 " snippet, snippet_author," +
			 " subject," +
			 " thread_id, unread," +
			 " unseen, updated_time," +
			 " viewer_id" +
			 " FROM thread" +
			 " WHERE folder_id = 0 ";	
	public final static String ALL_THREADS_INBOX_FQL = FQL_ROOT + "ORDER BY updated_time desc";
	/**
	 * Same column list as FQL_ROOT but for folder 1, newest first.
	 */
	public final static String ALL_THREADS_OUTBOX_FQL = "SELECT folder_id, " +
			 " message_count, object_id," +
			 " originator, parent_message_id," +
			 " parent_thread_id," +
			" recent_authors, recipients," +
			 " snippet, snippet_author," +
			 " subject," +
			 " thread_id, unread," +
			 " unseen, updated_time," +
			 " viewer_id" +
			 " FROM thread" +
			 " WHERE folder_id = 1 ORDER BY updated_time desc";
	public final static String ALL_THREADS_ID_FQL = "SELECT thread_id FROM thread WHERE folder_id = 0 ";
	
    /**
     * With no lastUpdate the whole folder query is returned and limit is ignored. Otherwise the
     * lower bound is the last update in seconds minus 1000 seconds. For example, 1,700,000,000,000
     * ms becomes updated_time >= 1,699,999,000. LIMIT is appended after the ORDER BY.
     */
    public static String getUpdatedThreadsFQL(Date lastUpdate, Long limit){
    	if(lastUpdate == null){
    		return ALL_THREADS_INBOX_FQL;
    	}
    	String limitFQL = "";
    	if(limit != null){
    		limitFQL = "LIMIT " + limit;
    	}
    	String updatetimeCondition = " AND updated_time >= "+(lastUpdate.getTime()/1000L - 1000L);
    	return FQL_ROOT + updatetimeCondition +  " ORDER BY updated_time desc " + limitFQL;
    }
    
    /**
     * Finds threads where the current user is among recent_authors and the target user is among
     * recipients, newest first.
     */
    public static String getNewThreadFQL(long currentUserUid, long targetUid){
    	String conditions = " AND "+currentUserUid+" IN recent_authors "
				+ " AND "+targetUid+" IN recipients ";
    	return FQL_ROOT + conditions + " ORDER BY updated_time desc";
    }
    
	Long folderId;
	boolean hasAttachment;
	Long messageCount;
	long objectId;
	Long originator;
	Long parentMessageId;
	Long parentThreadId;
	List<Long> recentAuthors;
	List<Long> recipients;
	String snippet;
	Long snippetAuthor;
	String subject;
	Long threadId;
	Integer unread;
	boolean unseen;
	Date updatedTime;
	Long viewerId;
	private boolean isMock = false;
	
	/**
	 * Lazily filled display caches; each is computed once and then returned as is.
	 */
	private List<Long> preparedAuthorIds = null;
	private User userForImage = null;
	private ThreadListItem.DotColor dotColor = null;
	private String userListString = null;
	private Spannable smiledSnippet = null;
	
	/**
	 * optLong yields 0 for a missing or unparseable thread_id, so such rows are skipped. The set
	 * drops duplicate ids.
	 */
	public static Set<Long> constructIdListFromJSONArray(final JSONArray data) throws JSONException{
		Set<Long> ids = new HashSet<Long>();
		for(int i=0; i< data.length(); i++){
			JSONObject threadObject = data.getJSONObject(i);
			long id = threadObject.optLong("thread_id");
			if(id != 0){
				ids.add(id);
			}
		}
		
		return ids;
	}
	
	public static List<FbThread> constructListFromJSONArray(final JSONArray data) throws JSONException{
		List<FbThread> threads = new ArrayList<FbThread>();
		for(int i=0; i< data.length(); i++){
			JSONObject threadObject = data.getJSONObject(i);
			FbThread thread = createThreadFromJSONObject(threadObject);
			threads.add(thread);
		}
		
		return threads;
	}
	
	public static List<FbThread> constructListFromResponse(final Response response) throws JSONException{
		JSONArray data = (JSONArray)response.getGraphObject().getProperty("data");
		return constructListFromJSONArray(data);
	}
	
	/**
	 * getLong and getJSONArray throw JSONException on a missing key. The Long.parseLong and
	 * Integer.parseInt calls throw NumberFormatException instead.
	 */
	private static FbThread createThreadFromJSONObject(final JSONObject threadObject) throws JSONException {
		FbThread thread = new FbThread();
		thread.folderId = threadObject.getLong("folder_id");
		thread.messageCount = threadObject.getLong("message_count");
		thread.objectId = threadObject.getLong("object_id");
		
		thread.originator = threadObject.getLong("originator");
		thread.parentMessageId = threadObject.getLong("parent_message_id");
		thread.parentThreadId = threadObject.getLong("parent_thread_id");
		
		JSONArray recentAuthorsJSON = threadObject.getJSONArray("recent_authors");
		thread.recentAuthors = new ArrayList<Long>();
		for(int i = 0; i<recentAuthorsJSON.length(); i++){
			thread.recentAuthors.add(recentAuthorsJSON.getLong(i));
		}
		
		JSONArray recipientsJSON = threadObject.getJSONArray("recipients");
		thread.recipients = new ArrayList<Long>();
		for(int i = 0; i<recipientsJSON.length(); i++){
			thread.recipients.add(recipientsJSON.getLong(i));
		}
		
		thread.snippet = threadObject.getString("snippet");
		thread.snippetAuthor = threadObject.getLong("snippet_author");
		thread.subject = threadObject.getString("subject");
		thread.threadId = Long.parseLong(threadObject.getString("thread_id"));
		thread.unread = Integer.parseInt(threadObject.getString("unread"));
		Integer unseenInt = Integer.parseInt(threadObject.getString("unseen"));
		// Any unseen count above zero counts as unseen.
		thread.unseen = unseenInt > 0;		
		// updated_time arrives in seconds and is converted to milliseconds for Date.
		thread.updatedTime = new Date(threadObject.getLong("updated_time")*1000L);
		thread.viewerId = Long.parseLong(threadObject.getString("viewer_id"));
		return thread;
	}

	public FbThread() {
	}

	/**
	 * Unboxes threadId, so threadId must be set before a thread is used where a stable id is
	 * needed.
	 */
	@Override
	public long getStableId(){
		return threadId;
	}
	
	
	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public boolean isHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Long getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(Long messageCount) {
		this.messageCount = messageCount;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public Long getOriginator() {
		return originator;
	}

	public void setOriginator(Long originator) {
		this.originator = originator;
	}

	public Long getParentMessageId() {
		return parentMessageId;
	}

	public void setParentMessageId(Long parentMessageId) {
		this.parentMessageId = parentMessageId;
	}

	public Long getParentThreadId() {
		return parentThreadId;
	}

	public void setParentThreadId(Long parentThreadId) {
		this.parentThreadId = parentThreadId;
	}

	public List<Long> getRecentAuthors() {
		return recentAuthors;
	}

	public void setRecentAuthors(List<Long> recentAuthors) {
		this.recentAuthors = recentAuthors;
	}

	public List<Long> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<Long> recipients) {
		this.recipients = recipients;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public Long getSnippetAuthor() {
		return snippetAuthor;
	}

	public void setSnippetAuthor(Long snippetAuthor) {
		this.snippetAuthor = snippetAuthor;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getThreadId() {
		return threadId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

	public Integer getUnread() {
		return unread;
	}

	public void setUnread(Integer unread) {
		this.unread = unread;
	}

	public boolean isUnseen() {
		return unseen;
	}

	public void setUnseen(boolean unseen) {
		this.unseen = unseen;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}

	public Long getViewerId() {
		return viewerId;
	}

	public void setViewerId(Long viewerId) {
		this.viewerId = viewerId;
	}
	
    /**
     * Reads columns by position: 0 thread id through 12 updated time, 13 and 14 the comma-joined
     * author and recipient ids, 15 viewer id. Unlike the JSON path, column 12 is used directly as
     * milliseconds.
     */
    public static FbThread createThreadFromCursor(Cursor threadCursor) {
		FbThread thread = new FbThread();
		
		thread.threadId = threadCursor.getLong(0);
		thread.folderId = threadCursor.getLong(1);
		thread.messageCount = threadCursor.getLong(2);
		thread.objectId = threadCursor.getLong(3);
		
		thread.originator = threadCursor.getLong(4);
		thread.parentMessageId = threadCursor.getLong(5);
		thread.parentThreadId = threadCursor.getLong(6);
		
		thread.snippet = threadCursor.getString(7);
		thread.snippetAuthor = threadCursor.getLong(8);
		thread.subject = threadCursor.getString(9);
		thread.unread = threadCursor.getInt(10);
		thread.unseen = threadCursor.getInt(11) > 0;		
		thread.updatedTime = new Date(threadCursor.getLong(12));
		
		String recentAuthors = threadCursor.getString(13);
		thread.recentAuthors = new ArrayList<Long>();
		// Entries that fail to parse are logged and dropped. For example, "12,,34" gives [12, 34],
		// and an empty string gives an empty list.
		for(String id : recentAuthors.split(",")){
			Long aId = null;
			try{
				aId = Long.parseLong(id);
			}catch (Exception e) {
				Log.w("FbThread", "recentAuthors wrong Long: "+id);
			}
			if(aId != null){
				thread.recentAuthors.add(aId);
			}
		}
		
		String recipients = threadCursor.getString(14);
		thread.recipients = new ArrayList<Long>();
		for(String id : recipients.split(",")){
			Long rId = null;
			try{
				rId = Long.parseLong(id);
			}catch (Exception e) {
				Log.w("FbThread", "recipients wrong Long: "+id);
			}
			if(rId != null){
				thread.recipients.add(rId);
			}
		}
		thread.viewerId = threadCursor.getLong(15);
    	return thread;
	}

	/**
	 * Uses the same four fields as equals, so equal threads share a hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((folderId == null) ? 0 : folderId.hashCode());
		result = prime * result
				+ ((originator == null) ? 0 : originator.hashCode());
		result = prime * result
				+ ((parentThreadId == null) ? 0 : parentThreadId.hashCode());
		result = prime * result
				+ ((threadId == null) ? 0 : threadId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FbThread other = (FbThread) obj;
		if (folderId == null) {
			if (other.folderId != null)
				return false;
		} else if (!folderId.equals(other.folderId))
			return false;
		if (originator == null) {
			if (other.originator != null)
				return false;
		} else if (!originator.equals(other.originator))
			return false;
		if (parentThreadId == null) {
			if (other.parentThreadId != null)
				return false;
		} else if (!parentThreadId.equals(other.parentThreadId))
			return false;
		if (threadId == null) {
			if (other.threadId != null)
				return false;
		} else if (!threadId.equals(other.threadId))
			return false;
		return true;
	}	
	
	/**
	 * Builds the list once and caches it. If no current user is known, a fresh empty list is
	 * returned and nothing is cached. When the recipient and author counts differ, the list is the
	 * recent authors minus the current user, followed by recipients not already present. Otherwise
	 * the recent authors list itself is reused.
	 */
	public List<Long> getPraparedAuthorIds() {
		if(preparedAuthorIds != null){
			return preparedAuthorIds;
		}
		
		if(AppSingleton.INSTANCE.currentUser == null){
			return new ArrayList<Long>();
		}
		
		if(getRecipients().size() != getRecentAuthors().size()){
			Set<Long> idSet = new HashSet<Long>();
			preparedAuthorIds = new ArrayList<Long>(getRecentAuthors());
			// Long.valueOf selects remove(Object), not remove(int index). This drops only the
			// first entry equal to the current uid.
			preparedAuthorIds.remove(Long.valueOf(AppSingleton.INSTANCE.currentUser.uid));
			idSet.addAll(preparedAuthorIds);
			
			for(Long uid : getRecipients()){
				if(!idSet.contains(uid) && AppSingleton.INSTANCE.currentUser.uid != uid){
					idSet.add(uid);
					preparedAuthorIds.add(uid);
				}
			}
		}
		else{
			preparedAuthorIds = getRecentAuthors();
		}
		
		return preparedAuthorIds;
	}
	
	public User getUserForImage() {
		return userForImage;
	}

	public ThreadListItem.DotColor getDotColor() {
		if(dotColor != null){
			return dotColor;
		}
		
		return dotColor;
	}

	public String getUserListString() {
		if(userListString != null){
			return userListString;
		}
		
		initHelperFields(null);
		
		return userListString;
	}
	
	/**
	 * Rebuilds the user list text and dot color on each call, but userForImage keeps the first
	 * user found across calls.
	 */
	public void initHelperFields(Context context){
		StringBuilder userListBuilder = new StringBuilder();
		boolean first = true;
		int userCounter = 0;
		dotColor = ThreadListItem.DotColor.NONE;

		Iterator<Long> authorIter = getPraparedAuthorIds().iterator();
		while(authorIter.hasNext()){
			Long uid = authorIter.next();
			// The counter rises before the current user is skipped, so that user still counts
			// toward USER_LIST_SIZE_LIMIT. Once the count exceeds the limit, "..." is appended and
			// the loop stops.
			userCounter++;
			if(AppSingleton.INSTANCE.currentUser == null || uid.equals(AppSingleton.INSTANCE.currentUser.uid)){
				continue;
			}
			if(userCounter > PrivyApplication.USER_LIST_SIZE_LIMIT){
				userListBuilder.append("...");
				break;
			}
			if(first){
				first = false;
			}
			else{
				userListBuilder.append(", ");
			}
			
			User user = AppSingleton.INSTANCE.uidToUser.get(uid.longValue());
			if(user == null){
				// Without a context an unknown user adds nothing, but the separator has already
				// been written.
				userListBuilder.append(context != null ? context.getString(R.string.userNotFound) : "");

				Log.d("uid", "user not found uid: "+uid);
			}
			else{
				
				// Uses first names once the prepared list has more than two ids, otherwise full
				// names.
				if(preparedAuthorIds.size() > 2){
					userListBuilder.append(user.firstName);
				}
				else{
					userListBuilder.append(user.name);
				}
				if(userForImage == null){
					userForImage = user;
				}
				// Each found user overwrites the color when active or idle, so the last such user
				// wins. For example, active then idle gives YELLOW.
				if("active".equalsIgnoreCase(user.onlinePresence)){
					dotColor = ThreadListItem.DotColor.GREEN;
				}
				else if("idle".equalsIgnoreCase(user.onlinePresence)){
					dotColor = ThreadListItem.DotColor.YELLOW;
				}
			}
		}	
		
		userListString = userListBuilder.toString();
		
		// The emoticon snippet needs a context, so it is prepared here only when one is given.
		if(context != null){
			getSmiledSnippet(context);
		}
	}
	
	/**
	 * A null context returns null without caching, so a later call with a context still builds the
	 * result. An over-long snippet is shortened in the snippet field itself before emoticons are
	 * applied, and getSnippet then returns the shortened text.
	 */
	public Spannable getSmiledSnippet(Context context) {
		if(smiledSnippet != null){
			return smiledSnippet;
		}
		
		if(context == null){
			return null;
		}
		if(getSnippet().length() > PrivyApplication.SNIPPET_LENGHT_LIMIT){
			snippet = MessageHelper.createMessageSnippet(getSnippet(), PrivyApplication.SNIPPET_LENGHT_LIMIT);
		}
		
		smiledSnippet = EmoticonsHelper.getSmiledText(context, snippet);
		return smiledSnippet;
	}

	static List<String> mockSnippets = Arrays.asList("Lorem ipsum dolor sit amet.", "consectetur adipisicing elit :*",
	"sed do eiusmod tempor ;) incididunt ut labore et dolore magna aliqua. ", "Ut enim ad minim", "veniam B), quis nostrud exercitation ullamco laboris", "nisi ut aliquip :P ex ea commodo consequat. ", "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore", " eu fugiat nulla ", "pariatur");

	
	public void setIsMock(boolean b) {
		isMock = b;
	}
	public boolean isMock() {
		return isMock;
	}
}
