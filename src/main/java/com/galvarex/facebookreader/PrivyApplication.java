/*
 * Keeps the app-wide state of a message reader. A background thread polls the Facebook FQL
 * endpoint on an interval set by the screen in front, merges the returned threads into the list
 * held in AppSingleton, copies threads and users into SQLite and sends a local broadcast. Each
 * successful poll runs updateThreadList (merge, then fetchUsers for unknown ids),
 * synchronizeThreadsInDBInner (delete dead threads, upsert changed ones),
 * sendThreadsUpdatedMessage and persistUsersToDB, in that order. AppSingleton.INSTANCE holds the
 * shared threads, users, database handles and preferences, and openDatabaseInner needs
 * initDatabase to have registered the open helper first. Screens call the in* methods and
 * activityStopped to change the polling delay.
 */
package com.galvarex.facebookreader;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.AppConstants;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper.MsgTableDefinition;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper.ThreadTableDefinition;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper.UserTableDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivyApplication extends Application {

	/**
	 * Delay used once the current screen stops. The in* methods set either this, the 20 s front
	 * delay, or the 5 s delay for MainActivity.
	 */
	private static final long POLLING_DELAY_MILLIS_BACKGROUND = 90000l;
	private static final long POLLING_DELAY_MILLIS_FRONT = 20000l;
	private static final long POLLING_DELAY_MILLIS_THREAD_LIST = 5000l;
	private static final String DEBUG_TAG = "PrivyApplication";
	public static final int SNIPPET_LENGHT_LIMIT = 35;

	/**
	 * Caps how many participant ids per updated thread are checked against the user cache in
	 * updateThreadList.
	 */
	public static final int USER_LIST_SIZE_LIMIT = 5;

	Handler handler = new Handler();

	/**
	 * Set while an FQL user query is running, so a later fetchUsers call is skipped until the
	 * callback clears it.
	 */
	private boolean userFetchInProgress = false;
	/**
	 * Written by the screen callbacks and read by PollingThread on each one-second tick, so a
	 * change shortens or lengthens a wait already in progress.
	 */
	private long pollingDelayMillis = POLLING_DELAY_MILLIS_FRONT;
	/**
	 * Guards startPolling, because a Thread object can be started only once and a second start()
	 * throws IllegalThreadStateException.
	 */
	private boolean isPolling = false;
	PollingThread pollingRunnable = new PollingThread();
	/**
	 * Counts finished poll requests. A poll runs the extra live-thread-id query whenever this is a
	 * multiple of 6, starting with the very first poll.
	 */
	private long pollingCounter = 0;

	/**
	 * The screen that last reported itself in front. activityStopped compares against it to decide
	 * whether the app has gone to the background.
	 */
	private Class currentActivity;

	private InterstitialAd interstitial;
	
	@Override
	public void onCreate() {
		// The display density goes into AppSingleton before anything else in the app reads it for
		// scaling.
		super.onCreate();

		pollingCounter = 0;
		AppSingleton.INSTANCE.scale = getResources().getDisplayMetrics().density;

		loadPreferences();
		
		// The interstitial is created only when showAds is true. Otherwise the field stays null,
		// and displayInterstitial does nothing.
		if(showAds()){
			loadFullScreenAd();
		}
	}
	   // Load an interstitial ad
	private void loadFullScreenAd() {
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    // Create ad request
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Begin loading your interstitial
	    interstitial.loadAd(adRequest);
	}
	
	/**
	 * Shows the ad only once it has finished loading. If it is still loading, or no ad was
	 * created, the call does nothing.
	 */
	public void displayInterstitial() {

	    if (interstitial != null && interstitial.isLoaded()) {
	        interstitial.show();
	    }
	}

	public void loadPreferences() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		AppSingleton.INSTANCE.emoticonsEnabled = sharedPrefs.getBoolean("emoticons_enabled", true);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Reads the list view mode under the key given by MsgListView, falling back to ROUND, and
		// writes the result back under "message_list_view". That key therefore always holds a
		// value after this runs.
		String message_list_view = sharedPrefs.getString(AppSingleton.MsgListView.getSharedPrefKey(), AppSingleton.MsgListView.ROUND.getSharedPreferenceValue());
		editor.putString("message_list_view", message_list_view);
		editor.commit();

		AppSingleton.INSTANCE.msgListViewMode = AppSingleton.MsgListView.getFromSharedPrefValStr(message_list_view);
		AppSingleton.INSTANCE.saveMsgsToDb = sharedPrefs.getBoolean("store_msgs_in_db", true);
		
		// Refreshes AppSingleton.lastUpdate from stored preferences. PollingThread uses that value
		// as the lower bound of its first thread query.
		AppSingleton.INSTANCE.updateLastUpdateFromPrefs(this);
	}

	public void startPolling() {
		if (!isPolling) {
			isPolling = true;
			pollingRunnable.start();
		}
	}

	 /**
	  * Collects the current user, recent users and friends into a HashSet, so a user found in more
	  * than one list is written once, then upserts them.
	  */
	 public void persistUsersToDB(){
		Set<User> users = new HashSet<User>();
		users.add(AppSingleton.INSTANCE.currentUser);
		if (AppSingleton.INSTANCE.recentUserList != null) {
			users.addAll(AppSingleton.INSTANCE.recentUserList);
		}
		if (AppSingleton.INSTANCE.friendList != null) {
			users.addAll(AppSingleton.INSTANCE.friendList);
		}
		persistUsersToDBInner(users);
	 }

	/**
	 * Merges a poll result into the in-memory list. Updated threads go first, then the old threads
	 * they did not replace. Old threads missing from liveThreadIds are dropped, but only when that
	 * set was fetched. Example: old [A, B, C], updated [B'], live {A, B} gives [B', A].
	 */
	public void updateThreadList(List<FbThread> updatedThreadsList, Set<Long> liveThreadIds) {
		Log.d("ThreadListFragment", "ThreadListFragment updateThreadList " + updatedThreadsList.size());
		List<FbThread> oldThreads = AppSingleton.INSTANCE.getThreadList();
		List<FbThread> newThreads = new ArrayList<FbThread>();

		if (oldThreads == null || oldThreads.isEmpty() || updatedThreadsList == null) {
			newThreads.addAll(updatedThreadsList);
		} else {
			// Works on a copy so the list still held by AppSingleton is not changed while it is
			// being filtered.
			List<FbThread> oldThreadsCopy = new ArrayList<FbThread>(oldThreads);
			Log.d("ThreadListFragment",
					"oldThreads != null && !oldThreads.isEmpty() && updatedThreadsList != null " + oldThreadsCopy.size());

			for (Iterator<FbThread> oldIter = oldThreadsCopy.iterator(); oldIter.hasNext();) {
				FbThread old = oldIter.next();
				if (liveThreadIds != null && !liveThreadIds.contains(old.getThreadId())) {
					oldIter.remove();
					Log.d(DEBUG_TAG, "removing dead thread from list: " + old.getUserListString());
				} else {
					for (FbThread newT : updatedThreadsList) {
						if (old.getThreadId() != null && old.getThreadId().equals(newT.getThreadId())) {
							oldIter.remove();
							// A thread whose updated time has not changed keeps its local unseen
							// flag, since the server copy carries nothing newer.
							if (old.getUpdatedTime() != null && old.getUpdatedTime().compareTo(newT.getUpdatedTime()) == 0) {
								newT.setUnseen(old.isUnseen());
								break;
							}
						}
					}
				}
			}

			newThreads.addAll(updatedThreadsList);
			for (FbThread old : oldThreadsCopy)
				newThreads.add(old);
		}

		if (AppSingleton.INSTANCE.currentUser != null) {
			Set<Long> uidsToFetch = new HashSet<Long>();
			for (FbThread thread : updatedThreadsList) {
				List<Long> authorIds;
				// When the recipient count differs from the recent-author count, the id list is
				// built as recent authors without the current user, followed by recipients not yet
				// listed. Example: authors [me, 7], recipients [me, 7, 9] gives [7, 9].
				if (thread.getRecipients().size() != thread.getRecentAuthors().size()) {
					Set<Long> idSet = new HashSet<Long>();
					authorIds = new ArrayList<Long>(thread.getRecentAuthors());
					// Long.valueOf forces List.remove(Object), so the current user's id is removed
					// by value rather than used as an index.
					authorIds.remove(Long.valueOf(AppSingleton.INSTANCE.currentUser.uid));
					idSet.addAll(authorIds);

					for (Long uid : thread.getRecipients()) {
						if (!idSet.contains(uid) && AppSingleton.INSTANCE.currentUser.uid != uid) {
							idSet.add(uid);
							authorIds.add(uid);
						}
					}
				} else {
					authorIds = thread.getRecentAuthors();
				}

				// Only the first five ids of each thread are looked up. Ids missing from uidToUser
				// are gathered across all threads into one fetch.
				for (Long uid : authorIds.subList(0, Math.min(authorIds.size(), USER_LIST_SIZE_LIMIT))) {
					if (AppSingleton.INSTANCE.uidToUser.get(uid) == null) {
						uidsToFetch.add(uid);
					}
				}
			}
			if (uidsToFetch.size() > 0) {
				fetchUsers(uidsToFetch);
			}
		}

		// Helper fields are initialised for every thread, old and new, before the list is
		// published to AppSingleton.
		for (FbThread thread : newThreads) {
			thread.initHelperFields(this.getApplicationContext());
		}

		AppSingleton.INSTANCE.setThreadList(newThreads);
	}

	/**
	 * Queries user rows for the given ids in one FQL request, then caches and stores them. The
	 * call blocks on executeAndWait, and it does nothing without an open session or while another
	 * fetch is marked in progress.
	 */
	private void fetchUsers(Set<Long> uidsToFetch) {
		if (!userFetchInProgress && uidsToFetch != null) {
			Log.v(DEBUG_TAG, "fetchUsers: " + uidsToFetch.size());

			if (uidsToFetch == null || uidsToFetch.size() == 0)
				return;

			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				userFetchInProgress = true;
				// Builds the SQL IN list. For example, ids 3 and 8 become "(3, 8)". The comma is
				// written before every id except the first.
				String uids = "(";
				boolean addComma = false;
				for (Long uid : uidsToFetch) {
					if (addComma) {
						uids += ", ";
					} else {
						addComma = true;
					}
					uids += uid;
				}
				uids += ")";

				String fqlQuery = "SELECT uid, username, first_name, last_name, name, online_presence, pic_square, sex FROM user WHERE uid in  " + uids;
				Bundle params = new Bundle();
				params.putString("q", fqlQuery);
				Log.v("fqlQuery", fqlQuery);

				Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
					private int lastVisiblePos;

					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error == null) {
							try {
								List<User> users = User.constructListFromResponse(response);
								if (users.size() > 0) {
									for (User user : users) {
										AppSingleton.INSTANCE.addUser(user);
									}
									// Users are added to the in-memory cache before they are
									// written, so lookups work even if the database write fails.
									persistUsersToDBInner(users);
								}
							} catch (JSONException e) {
								reportSilentErrorToAcra(e, "1");
								e.printStackTrace();
							}
						} else {
							Log.v("updateMsgList", "error != null");
						}
						// Cleared whether the request succeeded or failed, so a failed fetch does
						// not block later ones.
						userFetchInProgress = false;
					}

				});
				request.executeAndWait();
			}
		}

	}

	private void reportSilentErrorToAcra(Exception e, String errorCode) {
		AppSingleton.INSTANCE.reportSilentError(e, DEBUG_TAG + errorCode, Thread.currentThread().getName(), this);
	}

	
	/**
	 * Upserts each user keyed by uid: it tries an UPDATE, and inserts a row with the uid added
	 * when no row matched. If the writable handle is closed it reopens it once, and it stops if
	 * that fails.
	 */
	public void persistUsersToDBInner(Collection<User> users) {
		SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
		if (db == null || !db.isOpen())
			if((db=openDatabaseInner()) == null) return;
		// Iterates over a snapshot, so changes to the passed collection during the loop do not
		// affect it.
		for (User user : new ArrayList<User>(users)) {
			ContentValues values = new ContentValues();
			values.put(UserTableDefinition.CURRENT, user.isCurrent ? 1 : 0);
			values.put(UserTableDefinition.EMAIL, user.email);
			values.put(UserTableDefinition.FIRST_NAME, user.firstName);
			values.put(UserTableDefinition.LAST_NAME, user.lastName);
			values.put(UserTableDefinition.MIDDLE_NAME, user.middleName);
			values.put(UserTableDefinition.NAME, user.name);
			values.put(UserTableDefinition.NAME_FORMAT, user.nameFormat);
			// Presence is always stored as "offline", whatever the user object holds.
			values.put(UserTableDefinition.ONLINE_PRESENCE, "offline");
			values.put(UserTableDefinition.PIC, user.picUrl);
			values.put(UserTableDefinition.PIC_SQUARE, user.picSquareUrl);
			values.put(UserTableDefinition.USERNAME, user.username);

			String whereClause = "uid=" + user.uid;
			String[] whereArgs = null;

			try {
				if (db.isOpen()) {
					int rowsAffected = db.update(UserTableDefinition.TABLE_NAME, values, whereClause, whereArgs);
					if (db == null || !db.isOpen())
						if((db=openDatabaseInner()) == null) return;
					if (rowsAffected == 0) {
						values.put(UserTableDefinition.UID, user.uid);
						db.insert(UserTableDefinition.TABLE_NAME, null, values);
					}
				} else {
					return;
				}
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "cannot persistUsersToDb db.insert ");
				reportSilentErrorToAcra(e, "pUd");
			}

		}
	}

	/**
	 * Deletes each thread row by thread_id. The thread's messages are deleted only when a thread
	 * row was actually removed, so messages of a thread with no row are left in place.
	 */
	public void removeThreadsFromDBInner(Collection<FbThread> threads) {
		SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
		if (db == null || !db.isOpen())
			if((db=openDatabaseInner()) == null) return;
		Log.d(DEBUG_TAG, "removing threads from DB: " + threads.size());
		for (FbThread thread : threads) {

			String whereClause = "thread_id=" + thread.getThreadId();
			int affRow = db.delete(ThreadTableDefinition.TABLE_NAME, whereClause, null);
			if(affRow > 0){
				Log.d(DEBUG_TAG, "Deleted thread from DB: " + thread.getThreadId());

				Log.d(DEBUG_TAG, "removing messages from thread" + thread.getThreadId());

				String whereClauseMsg = "thread_id=" + thread.getThreadId();
				try {
					int affRowMsg = db.delete(MsgTableDefinition.TABLE_NAME, whereClauseMsg, null);
					if(affRowMsg > 0){
						Log.d(DEBUG_TAG, "Deleted messages from DB: " + affRowMsg);
					}
				} catch (Exception e) {
					reportSilentErrorToAcra(e, "removeThreadsFromDBInner");
				}
				
			}
		}
	}

	/**
	 * Upserts threads keyed by thread_id, the same way users are upserted. updated_time is stored
	 * as epoch milliseconds, so every thread must have a non-null updated time.
	 */
	public void persistThreadsToDBInner(Collection<FbThread> threads) {
		SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
		if (db == null || !db.isOpen()) 
			if((db=openDatabaseInner()) == null) return;
		for (FbThread thread : threads) {

			ContentValues values = new ContentValues();
			values.put(ThreadTableDefinition.FOLDER_ID, thread.getFolderId());
			values.put(ThreadTableDefinition.MESSAGE_COUNT, thread.getMessageCount());
			values.put(ThreadTableDefinition.OBJECT_ID, thread.getObjectId());
			values.put(ThreadTableDefinition.ORIGINATOR, thread.getOriginator());
			values.put(ThreadTableDefinition.PARENT_MESSAGE_ID, thread.getParentMessageId());
			values.put(ThreadTableDefinition.PARENT_THREAD_ID, thread.getParentThreadId());

			// Joins the id lists with commas. For example, [4, 9, 12] becomes "4,9,12", and an
			// empty list becomes "".
			String list = "";
			for (Iterator<Long> idIterator = thread.getRecentAuthors().iterator(); idIterator.hasNext();) {
				Long id = idIterator.next();
				if (list.length() > 0) {
					list += ",";
				}
				list += id;
			}
			values.put(ThreadTableDefinition.RECENT_AUTHORS, list);

			list = "";
			for (Iterator<Long> idIterator = thread.getRecipients().iterator(); idIterator.hasNext();) {
				Long id = idIterator.next();
				if (list.length() > 0) {
					list += ",";
				}
				list += id;
			}
			values.put(ThreadTableDefinition.RECIPIENTS, list);

			values.put(ThreadTableDefinition.SNIPPET, thread.getSnippet());
			values.put(ThreadTableDefinition.SNIPPET_AUTHOR, thread.getSnippetAuthor());
			values.put(ThreadTableDefinition.SUBJECT, thread.getSubject());
			values.put(ThreadTableDefinition.FOLDER_ID, thread.getFolderId());
			values.put(ThreadTableDefinition.UNREAD, thread.getUnread());
			values.put(ThreadTableDefinition.UNSEEN, thread.isUnseen() ? 1 : 0);
			values.put(ThreadTableDefinition.UPDATED_TIME, thread.getUpdatedTime().getTime());
			values.put(ThreadTableDefinition.VIEWER_ID, thread.getViewerId());

			String whereClause = "thread_id=" + thread.getThreadId();
			String[] whereArgs = null;

			try {
				if (db == null || !db.isOpen())
					if((db=openDatabaseInner()) == null) return;

				int rowsAffected = db.update(ThreadTableDefinition.TABLE_NAME, values, whereClause, whereArgs);
				if (db == null || !db.isOpen())
					return;
				// THREAD_ID is added only for the insert path, because the update path matches
				// rows by the where clause.
				if (rowsAffected == 0) {
					values.put(ThreadTableDefinition.THREAD_ID, thread.getThreadId());
					db.insert(ThreadTableDefinition.TABLE_NAME, null, values);
				}
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "cannot persistThreadsToDb db.insert ");
				reportSilentErrorToAcra(e, "pUd2");
			}
		}
	}

	/**
	 * Opens the databases and stores them in AppSingleton.
	 * @return the writable database, or null if it could not be opened
	 */
	public   synchronized SQLiteDatabase openDatabaseInner() {
		SQLiteDatabase db = null;
		try {
			ReaderSQLiteOpenHelper helper = AppSingleton.INSTANCE.getSqLiteOpenHelper();
			if (helper != null) {
				db = helper.getWritableDatabase();
				AppSingleton.INSTANCE.setWritableDatabase(db);

				SQLiteDatabase rdb = helper.getReadableDatabase();
				AppSingleton.INSTANCE.setReadableDatabase(rdb);
			}
		} catch (Exception e) {
			reportSilentErrorToAcra(e, "openDatabase");
			db = null;
		}
		return db;
	}

	/**
	 * Broadcast to Activities that the threads were Updated
	 */
	private void sendThreadsUpdatedMessage() {
		Log.d("sender", "Broadcasting message");
		AppSingleton.INSTANCE.editSharedPreferenceBoolean(AppConstants.NEW_UPDATE_KEY, true, this);
		Intent intent = new Intent(AppConstants.THREADS_UPDATED_EVENT);
		intent.putExtra("message", "This is my message!");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Reconciles the stored threads with a poll result. When live ids were fetched, stored threads
	 * not among them are deleted along with their messages. The polled threads are then upserted.
	 * It returns at once if the readable database is not open.
	 */
	public void synchronizeThreadsInDBInner(List<FbThread> threads, Set<Long> liveThreadIds) {
		SQLiteDatabase rdb = AppSingleton.INSTANCE.getReadableDatabase();
		if (rdb == null || !rdb.isOpen())
			return;
		
		List<FbThread> threadsOld = loadThreadsFromDbInner(rdb);

		Set<FbThread> toDelete = new HashSet<FbThread>();

		if (liveThreadIds != null) {
			for (FbThread old : threadsOld) {
				if (!liveThreadIds.contains(old.getThreadId())) {
					toDelete.add(old);
				} 
			}
			if (toDelete.size() > 0) {
				removeThreadsFromDBInner(toDelete);
			}
		}

		// The threads are copied before being passed on, so the caller's list is not what
		// persistThreadsToDBInner iterates.
		persistThreadsToDBInner(new ArrayList<FbThread>(threads));
	}

	public List<FbThread> loadThreadsFromDbInner (SQLiteDatabase db) {
		List<FbThread> threads = new ArrayList<FbThread>();

		String threadTableName = ThreadTableDefinition.TABLE_NAME;

		String orderBy;
		orderBy = "updated_time DESC";

		try {
			// A distinct query over all columns, newest first. If an exception is thrown, the
			// threads read so far are still returned.
			Cursor threadCursor = db.query(true, threadTableName, null, null, null, null, null, orderBy, null);

			while (threadCursor.moveToNext()) {
				FbThread thread = FbThread.createThreadFromCursor(threadCursor);
				threads.add(thread);

			}
			threadCursor.close();
		} catch (Exception e) {
			reportSilentErrorToAcra(e, "loadThreadsFromDbInner");
		}
		return threads;
	}

	/**
	 * Flattens a throwable into a single comma-separated line. Example: "java.io.IOException:
	 * x,a.B.c(B.java:5),". Every element, including the last, is followed by a comma.
	 */
	public String getCombinedStackTrace(Throwable aThrowable) {
		StringBuilder result = new StringBuilder();
		result.append(aThrowable.toString());
		result.append(',');

		for (StackTraceElement element : aThrowable.getStackTrace()) {
			String oneElement = element.toString();
			result.append(oneElement);
			result.append(",");
		}
		return result.toString();
	}

	/**
	 * Sends the poll request duration to analytics as a timing event, with the network type as its
	 * label.
	 */
	public void onLoaded(long loadTime) {
		// Log the timing information.
		Tracker easyTracker = EasyTracker.getInstance(this);
		if (easyTracker != null) {
			Log.d(DEBUG_TAG, "background polling request time: " + loadTime);
			String network = AppSingleton.INSTANCE.isOnWifi ? "wifi" : "phone network";
			easyTracker.send(MapBuilder.createTiming("facebook", loadTime, "background polling", network).build());
		}

	}

	/**
	 * Endless polling loop. It waits for the current delay, sends one multi-query request per open
	 * session, and blocks until that request finishes before starting the next wait.
	 */
	class PollingThread extends Thread {
		private static final String DEBUG_TAG = "PollingRunnable";

		@Override
		public void run() {
			while (true) {
				long sleepStartTime = System.currentTimeMillis();
				// Sleeps in one-second steps and re-reads pollingDelayMillis each time. Example:
				// 30 s into a 90 s background wait, a switch to MainActivity's 5 s delay ends the
				// wait within about a second.
				do {
					try {
						Thread.sleep(1000);

					} catch (InterruptedException e) {
						// An interrupt ends the thread. isPolling stays true, so startPolling will
						// not start it again.
						return;
					}
				} while (System.currentTimeMillis() < sleepStartTime + pollingDelayMillis);


				final Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					try {
						// every sixth poll also fetches the ids of all live threads
						boolean synchronizeThreads = (pollingCounter%6 == 0);

						JSONObject jsonFQL = new JSONObject();
						jsonFQL.put("0_thread_list", FbThread.getUpdatedThreadsFQL(AppSingleton.INSTANCE.lastUpdate, null));

						if(synchronizeThreads)	{
							jsonFQL.put("1_live_thread_id_list", FbThread.ALL_THREADS_ID_FQL);
						}

						Log.d(DEBUG_TAG + " fql", jsonFQL.toString());
						Bundle params = new Bundle();
						params.putString("q", jsonFQL.toString());

						// The timestamp is taken before the request is sent, so the next poll also
						// asks for threads that changed while this one was in flight.
						final Date lastUpdate = new Date();
						final Long requestStartTime = System.currentTimeMillis();

						Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {

							@Override
							public void onCompleted(final Response response) {
								onLoaded(System.currentTimeMillis() - requestStartTime);
								
								FacebookRequestError error = response.getError();
								if (error == null) {
									try {
										GraphObject graphObject = response.getGraphObject();
										JSONObject jso = graphObject.getInnerJSONObject();
										// Result sets are read by position: index 0 must stay the
										// thread list, and index 1 holds the live id list, which
										// exists only when synchronizeThreads is true.
										JSONArray threadsData = jso.getJSONArray("data").getJSONObject(0).getJSONArray("fql_result_set");

										final List<FbThread> threads = FbThread.constructListFromJSONArray(threadsData);
										Set<Long> liveThreadIds = null;

										if(synchronizeThreads){
											JSONArray allThreadsIdData = jso.getJSONArray("data").getJSONObject(1).getJSONArray("fql_result_set");
											liveThreadIds = FbThread.constructIdListFromJSONArray(allThreadsIdData);
										}
										// lastUpdate advances only after both result sets have
										// parsed. A failed or malformed response leaves it in
										// place, so the next poll asks for the same window again.
										AppSingleton.INSTANCE.lastUpdate = lastUpdate;
										updateThreadList(threads, liveThreadIds);
										synchronizeThreadsInDBInner(threads, liveThreadIds);
										// Broadcast after the in-memory list and database are
										// updated, so receivers read the new list.
										sendThreadsUpdatedMessage();
										persistUsersToDB();

									} catch (JSONException e) {
										reportSilentErrorToAcra(e, "3");
										if (e != null && e.getMessage() != null) {
											Log.w(DEBUG_TAG, e.getMessage());
										}
									}
								} else {
									Log.w(DEBUG_TAG, error.getErrorMessage());
								}
							}
						});
						request.executeAndWait();
						// Counts only requests that were sent. A JSONException while building the
						// query skips the increment, so the next poll keeps the same sync
						// decision.
						pollingCounter++;
					} catch (JSONException e) {
						reportSilentErrorToAcra(e, "4");

						if (e != null && e.getMessage() != null) {
							Log.w(DEBUG_TAG, e.getMessage());
						} else {
							// A JSONException with no message leaves the loop and ends the thread.
							// One with a message is logged, and polling continues.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The thread list screen gets the shortest delay, 5 s. The other screens get 20 s.
	 */
	public void inMainActivity() {
		currentActivity = MainActivity.class;
		pollingDelayMillis = POLLING_DELAY_MILLIS_THREAD_LIST;
		Log.d(DEBUG_TAG, "inMainActivity");
	}

	public void inThreadActivity() {
		currentActivity = ThreadActivity.class;
		pollingDelayMillis = POLLING_DELAY_MILLIS_FRONT;
		Log.d(DEBUG_TAG, "inThreadActivity");
	}

	/**
	 * Switches to the 90 s background delay only if the stopped screen is still the current one.
	 * For example, going from MainActivity to ThreadActivity registers ThreadActivity first, so
	 * MainActivity's later stop leaves the 20 s delay alone.
	 */
	public void activityStopped(Class ac) {
		if(ac != null ){
			if(ac == currentActivity){
				pollingDelayMillis = POLLING_DELAY_MILLIS_BACKGROUND;
				Log.d(DEBUG_TAG, "polling change to background, activityStopped " + ac);
			} else {
				Log.d(DEBUG_TAG, "prev activityStopped " + ac);
			}
		}
	}

	public void inSettingActivity() {
		currentActivity = SettingsActivity.class;
		pollingDelayMillis = POLLING_DELAY_MILLIS_FRONT;
		Log.d(DEBUG_TAG, "inSettingActivity");
	}

	public void inFriendsActivity() {
		currentActivity = FriendsActivity.class;
		pollingDelayMillis = POLLING_DELAY_MILLIS_FRONT;
		Log.d(DEBUG_TAG, "inFriendsActivity");
	}


	/**
	 * Registers the open helper once, then stores both database handles in AppSingleton. A failure
	 * to open the writable database is reported, but the readable handle is still set, and
	 * openDatabaseInner can retry later.
	 */
	public void initDatabase(){

		ReaderSQLiteOpenHelper helper = AppSingleton.INSTANCE.getSqLiteOpenHelper();
		if(helper == null){
			helper = new ReaderSQLiteOpenHelper(this.getApplicationContext());
			AppSingleton.INSTANCE.setSqLiteOpenHelper(helper);
		}

		SQLiteDatabase rdb = helper.getReadableDatabase();
		AppSingleton.INSTANCE.setReadableDatabase(rdb);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			AppSingleton.INSTANCE.setWritableDatabase(db);
		} catch (Exception e) {
			reportSilentErrorToAcra(e, "dbw");
		}
	}
	
	

	 public boolean showAds(){
		 
		 return !isLockerInstalled();
	 }
	 
	 /**
	  * getApplicationInfo throws NameNotFoundException when the package is absent. That exception
	  * is the only signal used here.
	  */
	 public boolean isLockerInstalled(){
		
		 
			boolean found = false;
			try {
				PackageManager pm = this.getPackageManager();
				pm.getApplicationInfo("com.galvarex.lockforfacebook", 0);
				found = true;
			} catch (PackageManager.NameNotFoundException e) {
				found = false;
			}
				
			return found;  
		 
	 }
}
