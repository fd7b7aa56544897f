/*
 * Shows the messages of one Facebook thread in a chat-style list and keeps it filled from a local
 * database and from FQL requests. setThread must run before initMsgList, because the load paths
 * read currentThread. Older pages come from the database first and from the network only when the
 * database has none. They are requested when the list reaches its oldest row, and their download
 * starts from an AsyncTask. New messages are fetched by a polling runnable that re-posts itself
 * through a Handler. The blockOldUpdate and blockNewUpdate flags let only one older-page and one
 * new-message request run at a time. Every adapter or scroll change is posted to the ListView so
 * it runs on the UI thread.
 */
package com.galvarex.facebookreader;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.galvarex.facebookreader.exception.ReaderException;
import com.galvarex.facebookreader.model.Attachment;
import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.util.DatabaseHelper;
import com.galvarex.facebookreader.util.ImageDownloaderAndSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Fragment responsible for downloading and displaying Facebook Messages.
 * Popuates list of Message Model objects in MessageListAdapter bound to ListView.
 * Implements inifintie list loading, refreshing messages on fling and periodic
 * polling for new messages.
 */
public class MessageListFragment extends ListFragment implements AbsListView.OnScrollListener, View.OnTouchListener {
	
	public static final String MSG_ID_EXTRA = "MSG_ID_EXTRA";
	public static final String MSG_BODY_EXTRA = "MSG_BODY_EXTRA";
	public static final String MSG_SOURCE_EXTRA = "MSG_SOURCE_EXTRA";
	public static final String MSG_AUTHOR_ID_EXTRA = "MSG_AUTHOR_ID_EXTRA";
	public static final String MSG_TIME_EXTRA = "MSG_TIME_EXTRA";
	
	/**
	 * Passed as lastMsgId when no message has been loaded yet. It contains no underscore, so
	 * removeNewerMessages filters nothing for it and skips its error report.
	 */
	private static final String INFINITY_ID = "9999999999999999999999999999999";
	/**
	 * Upper bound on created_time for the first page and for synchronizeMsgList, so those queries
	 * accept the newest messages.
	 */
	static final long INFINITY_TIME = 99999999999990000L;
	/**
	 * Page size for every database read and FQL query. A response of exactly this size is also
	 * taken as a sign that more new messages may be waiting.
	 */
	public static final int MSG_FETCH_LIMIT = 30;
	
	/**
	 * Minimum milliseconds between scroll-triggered older-page loads. The value is 300 after a
	 * page came from the database and 1000 after a network read, and checkAndUpdateOlder compares
	 * it against lastUpdateTime.
	 */
	static final long MIN_UPDATE_DELAY_AFTER_DB_READ = 300;
	static final long MIN_UPDATE_DELAY_AFTER_NET_READ = 1000;
	
	MessageListAdapter msgListAdapter;
	FbThread currentThread = null;
	long lastUpdateTime = 0;
	/**
	 * Minimum gap between fling-down refreshes, measured from lastNewUpdateTime in onFlingDown.
	 */
	long updateDelayMinMilis = MIN_UPDATE_DELAY_AFTER_NET_READ;
	long updateOldDelayMinMilis = MIN_UPDATE_DELAY_AFTER_NET_READ;
	/**
	 * Guard for older-page and database-gap requests. It is set before a request starts and
	 * cleared in every completion path, so a second scroll trigger returns early.
	 */
	boolean blockOldUpdate = false;
	/**
	 * Guard for new-message and synchronization requests. updateMsgListWithNew,
	 * synchronizeMsgList, syncLastMessages and onFlingDown all check it.
	 */
	private boolean blockNewUpdate = false;
	private long lastNewUpdateTime = 0;
	/**
	 * When true, the oldest message sits at the top and the newest at the bottom. Older pages are
	 * prepended with appendInFront, new ones are appended with appendInEnd, and the list stacks
	 * from the bottom.
	 */
	boolean reverseOrder = true;
	private static final String DEBUG_TAG = "MessageListFragment";
	/**
	 * Polling delays in POLLING_TIME_UNIT: 4 while a chat is active, 8 while the fragment is
	 * resumed, and 30 otherwise.
	 */
	private long POLLING_DELAY_IN_FRONT = 8;
	private long POLLING_DELAY_IN_BACKGROUND = 30;
	private long POLLING_DELAY_IN_CHAT = 4;
	private TimeUnit POLLING_TIME_UNIT = TimeUnit.SECONDS;
	protected static final boolean POLLING_ENABLED = true;
	protected static final boolean PERSIST_MSGS = true;
	/**
	 * One-shot flag set when a list (re)initialisation starts. startPollingMessages consumes it,
	 * so polling is scheduled once after the first older page arrives from the network.
	 */
	private boolean startPolling = false;
	Timer timer = new Timer();
	private ListView listView;
	/**
	 * Bound to the looper of the thread that constructs the fragment. It carries the polling and
	 * delayed new-message runnables.
	 */
	private Handler handler = new Handler();
	/**
	 * Each runnable is a single shared instance, so removeCallbacks can cancel the one pending
	 * poll. The setData-based runnables run with the data of the most recent call.
	 */
	private PollingRunnable pollingRunnable = new PollingRunnable();
	private UpdateNewMessagesRunnable updateNewMessagesRunnable = new UpdateNewMessagesRunnable();
	private NotifyDataSetChangedRunnable notifyDataSetChangedRunnable = new NotifyDataSetChangedRunnable();
	private ShowLoadingIndicatorRunnable showLoadingIndicatorRunnable = new ShowLoadingIndicatorRunnable();
	private UpdateMsgListViewWithOlderRunnable updateMsgListViewWithOlderRunnable = new UpdateMsgListViewWithOlderRunnable();
	
	/** Set when the last request for new messages returned a full page (MSG_FETCH_LIMIT),
	 * so more new messages may be waiting.
	 */
	protected boolean isAfterMoreChcek = false;
	private GestureDetectorCompat mDetector;
	/**
	 * While true, schedulePollingTask uses the shorter chat delay.
	 */
	private boolean chatActive = false;
	/**
	 * Set by a fling toward the newest message and consumed by the next successful new-message
	 * response.
	 */
	private boolean trimMessages = false;
	/**
	 * Set by syncLastMessages when new messages are expected, and cleared once a poll returns at
	 * least one message.
	 */
	private boolean shouldBeNew = false;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created here, so every load path can assume it exists once the fragment
		// is created.
		msgListAdapter = new MessageListAdapter(getActivity());
		setListAdapter(msgListAdapter);
		
	
        
        // Gesture detector used to detect flings on the list
        mDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		// Stacking from the bottom keeps a short conversation against the bottom edge, like a
		// transcript. Transcript mode is off so data changes never auto-scroll; the update
		// runnables scroll explicitly instead.
		final ListView lv = (ListView) layout.findViewById(android.R.id.list); 
        lv.setStackFromBottom(true); 
        lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		
		 listView = getListView();
		 Log.d("list", "listView.isStackFromBottom() "+listView.isStackFromBottom());
		// The scroll listener triggers older-page loads at the list edge, and the touch listener
		// feeds the fling detector.
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		
		getActivity().registerForContextMenu(listView);
		
		
		
	}
	
	/**
	 * Initialize message list for current thread. Load messages from DB if possible,
	 * otherwise just start downloading from network.
	 */
	public void initMsgList() {
		
		// currentThread must already be set through setThread, otherwise this dereference fails.
		if (currentThread.isMock()) {
			initMockMsgList();
		} else {
			initNormalMsgList();
		}
	}


	private void initMockMsgList() {
	}
	
	/**
	 * Load messages from DB if possible (and synchronize them with network),
	 * otherwise just start downloading from network.
	 */
	private void initNormalMsgList() {
		startPolling = true;
		
		List<Message> msgsFromDb = null;
		// On the first launch the database is skipped and the flag is cleared, so that launch
		// always starts from the network.
		if(!AppSingleton.INSTANCE.firstAppLaunch){
			// Long.MAX_VALUE puts no upper bound on time, giving the newest MSG_FETCH_LIMIT stored
			// messages.
			msgsFromDb = DatabaseHelper.loadMsgsFromDb(currentThread.getThreadId(), MSG_FETCH_LIMIT, Long.MAX_VALUE);
		
			Log.d("initMsgList", "initMsgList msgsFromDb.size() :"+msgsFromDb.size());
		} else {
			AppSingleton.INSTANCE.firstAppLaunch = false;
			Log.d("initMsgList", "AppSingleton.INSTANCE.firstAppLaunch");
		}
		
		reportTiming  = true;
		
		// Cached messages are shown at once. Their last element then becomes the reference for
		// synchronizeMsgList, which fetches everything from its timestamp onward.
		if(msgsFromDb!=null && !msgsFromDb.isEmpty()){
			updateMsgListViewWithOlder(msgsFromDb, true);
			
			Message lastMessage = msgsFromDb.get(msgsFromDb.size()-1);
			Log.d("initMsgList", "initMsgList lastMessage==null:"+(lastMessage==null) + " "+ lastMessage.getCreatedTime().getTime());
			if (lastMessage != null) {
				synchronizeMsgList(lastMessage, true, true);
			}
		} else {
			startPolling = true;
			// With nothing cached, an "older than" request using the infinite bounds yields the
			// newest page. It re-reads the database first and falls through to FQL when that is
			// empty.
			updateMsgListWithOlder(INFINITY_TIME, INFINITY_ID, true);
		}
	}
	

	/**
	 * Wrapper for checked polling runnable post - only one runnable can be queued by handler.
	 * Replaces old one every time. 
	 * @param skipDelay run the polling task without delay (user request)
	 */
	protected void schedulePollingTask(boolean skipDelay){
		if(POLLING_ENABLED) {
			// Cancelling the pending poll before posting keeps at most one poll queued.
			handler.removeCallbacks(pollingRunnable);
			
			long pollingDelay;
			// Delay choice: 0 for a user request, otherwise chat, resumed or background delay. For
			// example, resumed outside a chat gives 8 seconds, which convert turns into 8000 ms.
			if(isResumed()){
				if(skipDelay) {
					pollingDelay = 0;
				} else {
					if(chatActive){
						pollingDelay = POLLING_DELAY_IN_CHAT;
						Log.d("polling", "schedulePollingTask resumed in chat");
					} else {
						pollingDelay = POLLING_DELAY_IN_FRONT;
						Log.d("polling", "schedulePollingTask resumed");
					}
				}
			} else {
				Log.d("polling", "schedulePollingTask not resumed");
				pollingDelay = POLLING_DELAY_IN_BACKGROUND;
			}
			
			// The flag travels to updateMsgListWithNew as scrollToBottom, showLoadingIndicator and
			// userRequest.
			pollingRunnable.setUserRequest(skipDelay);
			handler.postDelayed(pollingRunnable, TimeUnit.MILLISECONDS.convert(pollingDelay, POLLING_TIME_UNIT));
		}
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The host activity must be a ThreadActivity, otherwise this cast fails.
		final Message message = (Message) msgListAdapter.getItem(position);
		((ThreadActivity)getActivity()).onMessageClicked(message, position);
	}
	

	
	/**
	 * Load older messages for current thread (from DB if possible, otherwise via FQL request)
	 * in background task.
	 * @param olderThan timestamp for FQL oldest included message 
	 * @param lastMsgId  - id of last previously loaded older message
	 * @param scrollToBottom - scroll list after it is updated
	 */
	public void updateMsgListWithOlder(final long olderThan, final String lastMsgId, final boolean scrollToBottom) {
		// Only one older-page load may run at a time, and none while detached.
		if(blockOldUpdate || !isActivityActive()){
			return;
		}
		
		// Recorded before the load, so checkAndUpdateOlder can throttle scroll triggers and
		// onLoaded can report the elapsed time.
		lastUpdateTime = System.currentTimeMillis();
		// Set here, and again in onPreExecute, so a second call cannot slip in before the task
		// starts.
		blockOldUpdate = true;
		
		// The AsyncTask is created and executed on the UI thread, which the platform requires on
		// older versions.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
					new UpdateMsgListWithOlderAsyncTask().execute(olderThan, lastMsgId, scrollToBottom);
				
			}
		});
		
	}
		

	//synchronized because UpdateMsgListWithOlderAsyncTask can run multiple times
	private synchronized void updateMsgListWithOlderInner(final long olderThan, final String lastMsgId, final boolean scrollToBottom) {
		// A very large throttle keeps scroll triggers away while the database read runs. It is
		// replaced by 300 or 1000 ms depending on where the page came from.
		updateOldDelayMinMilis = 9999999999L;
		
		// olderThan is in seconds, because updateMsgList divides milliseconds by 1000.
		List<Message> msgsFromDb = DatabaseHelper.loadMsgsFromDb(currentThread.getThreadId(), MSG_FETCH_LIMIT, olderThan);
		
		Log.v("updateMsgList", "updateMsgListWithOlder than "+olderThan + " msgsFromDb.size(): "+msgsFromDb.size()+" lastMsgId:"+lastMsgId);
		if(msgsFromDb.isEmpty()){
			updateOldDelayMinMilis = MIN_UPDATE_DELAY_AFTER_NET_READ;
			
			// With no connection, the guard and indicator are released here, since no callback
			// will run to release them.
			if(!checkConnectionAndShowInfo()){
				blockOldUpdate = false;
				showLoadingIndicator(false);
				
					return;
			}
			
			Log.v("updateMsgList", "downloading old messages");
			
			showLoadingIndicator(false);
			Session session = Session.getActiveSession();
			if(session.isOpened()){
				// created_time <= olderThan is inclusive so messages sharing the boundary second
				// are not skipped. The boundary message itself is excluded by id, and descending
				// order with LIMIT gives the next older page.
				String fqlQuery = "SELECT message_id, author_id, created_time, body, source, thread_id, attachment"+
						" FROM message "+
						" WHERE thread_id = "+currentThread.getThreadId()+" "+
						" AND created_time <= "+olderThan+
						"  AND message_id  != '"+lastMsgId+"'"+
						"  ORDER BY created_time desc LIMIT "+MSG_FETCH_LIMIT;
				Bundle params = new Bundle();
				params.putString("q", fqlQuery);
				 
				Log.v("fqlQuery", fqlQuery);
				showLoadingIndicator(true);
				
				final Request request = new Request(session,
						"/fql", 
						params, 
						HttpMethod.GET, 
						new Request.Callback() { 
							public void onCompleted(Response response) {
								
								// The time since lastUpdateTime is reported to analytics as the
								// initial load timing.
								if(reportTiming){
									
									onLoaded(System.currentTimeMillis() - lastUpdateTime, "msg list init");
								}
								
								FacebookRequestError error = response.getError();
								
								
								if(error==null) {
									List<Message> msgList;
									try {
										// removeNewerMessages drops every message whose numeric id
										// suffix is at or above lastMsgId's, so boundary messages
										// are not prepended twice.
										msgList = Message.constructListFromResponse(response, reverseOrder);

										
										removeNewerMessages(msgList, lastMsgId);
										Log.v("updateMsgList", "msgList.size() after filtering: "+msgList.size());
												
										updateMsgListViewWithOlder(msgList, scrollToBottom);
										// Starts polling only if startPolling is still pending
										// from an initialisation.
										startPollingMessages();
										persistMsgsToDb(msgList);
									} catch (JSONException e) {
										reportSilentErrorToAcra(e, "1");
										
										e.printStackTrace();
									}
									
								} else {
									Log.v("updateMsgList", "error != null");
									handleFacebookError(error);
								}
								
								// Released after success, error or JSON failure alike, so
								// scrolling can trigger the next page.
								blockOldUpdate = false;
								showLoadingIndicator(false);

							}
						}); 
				
				// Started on the UI thread like the other requests here, so the synchronized
				// caller does not keep its lock for the download.
				postOnListView(new Runnable() {
					
					@Override
					public void run() {
						Request.executeBatchAsync(request);
					}
				});
			
			} else {
				// A closed session ends the load without a request, so the guard and indicator are
				// released here.
				blockOldUpdate = false;
				showLoadingIndicator(false);
			}
			
		}
		else{
			// A database hit uses the shorter 300 ms throttle, because the next page is likely
			// local too.
			updateMsgListViewWithOlder(msgsFromDb, scrollToBottom);
			updateOldDelayMinMilis = MIN_UPDATE_DELAY_AFTER_DB_READ;
			blockOldUpdate = false;
			showLoadingIndicator(false);
		}
	}


	protected void handleFacebookError(FacebookRequestError error) {
		
		// The error goes to the activity only while the fragment is attached.
		if(error != null) {
			Log.i(DEBUG_TAG, "Facebook error: "+error.getCategory()+", "+error.getErrorMessage());

			ThreadActivity activity = (ThreadActivity) getActivity();
			
			if(activity != null) {
				activity.onFacebookError(error);
			}
			
		}
		
	}


	protected void updateMsgListViewWithOlder(List<Message> msgList, boolean scrollToBottom) {
		// Data is stored in the shared runnable and then posted, so the adapter change runs on the
		// UI thread.
		updateMsgListViewWithOlderRunnable.setData(msgList, scrollToBottom);
		postOnListView(updateMsgListViewWithOlderRunnable);
	}


	protected void updateMsgListViewWithOlderInner(List<Message> msgList, final boolean scrollToBottom) {
		// Posted runnables may run after detach, so nothing is touched then.
		if(!isActivityActive()){
			Log.v(DEBUG_TAG, "updateMsgListViewWithOlder !isActivityActive(), returning");
			return;
		}
		
		Log.v(DEBUG_TAG, "updateMsgListViewWithOlderInner msgList.size()"+msgList.size()+" scrollToBottom "+scrollToBottom);
		// An empty page means no older messages exist, so the oldest shown message gets its
		// isFirst flag set.
		if(msgList.size()==0){
			Message firstMsg = msgListAdapter.getFirstMessage(false);
			if(firstMsg!=null){
				firstMsg.isFirst = true;
			}
		}
		
		// A copy is passed so later changes to msgList do not affect the attachment loop.
		loadAttachments(new ArrayList<Message>(msgList));
		
		View firstChild =  listView.getChildAt(listView.getFirstVisiblePosition());
		int firstChildTop = 0;
		
		if(firstChild!=null){
			firstChildTop = firstChild.getTop();
		}
		
		// Position of the previously first visible row after prepending. For example, first
		// visible 0 with 30 messages prepended gives 30, so the same message stays on top.
		int index = listView.getFirstVisiblePosition()+msgList.size();
		if (reverseOrder) {
			msgListAdapter.appendInFront(msgList);
			
			if(scrollToBottom)	{
				listView.setSelection(listView.getCount()-1);
			} else {
				// The position is restored only once the adapter holds more than one page, that
				// is, for pages after the first.
				if(msgListAdapter.getCount()>MSG_FETCH_LIMIT){
					listView.setSelectionFromTop(index, 0);
				}
			}	
			
		} else{
			// In normal order older messages go to the end, and scrolling to the top shows the
			// newest.
			msgListAdapter.appendInEnd(msgList, false);
			if(scrollToBottom)	listView.setSelection(0);
		}
	}


	protected void startPollingMessages() {
		// Clearing the flag first keeps later pages from rescheduling polling.
		if(startPolling) {
			startPolling = false;
			schedulePollingTask(false);
		}
	}


	/**
	 * Downloads the newest messages of current thread (since lastMessage) and adds those
	 * not yet present in the adapter. If none of them were present, the list is cleared first
	 * and the gap between lastMessage and the downloaded messages is synchronized with the database.
	 * @param lastMessage last message loaded from database
	 * @param scrollToBottom scroll list after msgList is updated
	 * @param showLoadingIndicator
	 */
	public synchronized void synchronizeMsgList(final Message lastMessage, final boolean scrollToBottom, boolean showLoadingIndicator) {
		// Returns when a new-message request is already running or the fragment is detached.
		if(blockNewUpdate || !isActivityActive()) {
			return;
		}
		
		// Both guards are held, so no older page is prepended while the list may be cleared.
		blockNewUpdate = true;
		blockOldUpdate = true;
		final Long requestStartTime = System.currentTimeMillis();
		
		Session session = Session.getActiveSession();
		if(session.isOpened()){
			// Fetches the newest messages from lastMessage's second onward, newest first, at most
			// one page.
			String fqlQuery = "SELECT message_id, author_id, created_time, body, source, thread_id, attachment"+
					" FROM message "+
					" WHERE thread_id = "+currentThread.getThreadId()+" "+
					" AND created_time < "+INFINITY_TIME+
					"  AND created_time >= "+lastMessage.getTimestamp()+"  ORDER BY created_time desc LIMIT "+MSG_FETCH_LIMIT;
			Bundle params = new Bundle();
			params.putString("q", fqlQuery);
			 
			Log.v("fqlQuery", fqlQuery);
			
			showLoadingIndicator(true);
			final Request request = new Request(session,
					"/fql", 
					params, 
					HttpMethod.GET, 
					new Request.Callback() { 
				
						private int lastVisiblePos;
						private int selection = 0;

						public void onCompleted(Response response) {
							if(reportTiming){
								onLoaded(System.currentTimeMillis() - requestStartTime, "msg list init");
							}
							
							FacebookRequestError error = response.getError();
							
							if(error==null) {
								boolean oldBlockStarted = false;
								Message oldestFromNewMsg = null;
								try {
									List<Message> msgList = Message.constructListFromResponse(response, reverseOrder);
									// msgList.get(0) is kept as the lower edge of the batch for
									// the database gap fill.
									if(msgList.size()>0) {
										oldestFromNewMsg = msgList.get(0);
									}
									
									Log.v("syncMsgList", "msgList.size(): "+msgList.size());
									
									//Check new messsage list with current adapter's msg list
									final List<Message> newUnsynchronizedmsgs = new ArrayList<Message>();
									// Each downloaded message is checked against every adapter
									// item by id. Any match sets oldBlockStarted, meaning the
									// batch overlaps what is shown; messages with no match are
									// kept for appending.
									for(Message newMessage : msgList){
										boolean found = false;
										for(int i = 0; i < msgListAdapter.getCount(); i++){
											Message messageOld = (Message) msgListAdapter.getItem(i);
											if(messageOld.getMessageId().equals(newMessage.getMessageId())){
												found = true;
												break;
											}
										}
										if(found){
											oldBlockStarted = true;
										} else {
											Log.v("chat", "adding new unsync message: "+newMessage.getBody());
											newUnsynchronizedmsgs.add(newMessage);
									
										}
									}
									
									if(msgListAdapter==null || !isActivityActive()) return;
									
									// With no overlap the cached page is not contiguous with the
									// downloaded one. The list is cleared and shows only the
									// downloaded messages, and synchronizeDatabase then fills the
									// gap in storage.
									if(!oldBlockStarted){
										msgListAdapter.clearList();
									}
					
									
									
									// The list is only scrolled while visible. The selection is
									// recomputed inside the runnable because the count changes
									// after appending.
									if(isVisible()){
										selection  = 0;
										
										if (reverseOrder) {
											selection = msgListAdapter.getCount()-1;
										}
										
										postOnListView(new Runnable() {
											
											@Override
											public void run() {
												msgListAdapter.appendInEnd(newUnsynchronizedmsgs, false);
												notifyDataSetChanged();
												if (reverseOrder) {
													selection = msgListAdapter.getCount()-1;
												}
												listView.setSelection(selection);
												
											}
										});
									}
									loadAttachments(new ArrayList<Message>(newUnsynchronizedmsgs));
									
									persistMsgsToDb(newUnsynchronizedmsgs);
									
								} catch (JSONException e) {
									reportSilentErrorToAcra(e, "2");
									
									e.printStackTrace();
								}
								
								// Released before synchronizeDatabase, which returns early while
								// the guard is set.
								blockOldUpdate = false;
								if(oldestFromNewMsg!=null && !oldBlockStarted){
									synchronizeDatabase(lastMessage, oldestFromNewMsg);
								}
								
							} else {
								Log.v("updateMsgList", "error != null");
								blockOldUpdate = false;
								handleFacebookError(error);
							}
							
							// Always runs, so polling continues after errors too.
							blockNewUpdate = false;
							showLoadingIndicator(false);
							
							
							schedulePollingTask(false);
						}

						
					}); 
			
			postOnListView(new Runnable() {
				
				@Override
				public void run() {
					Request.executeBatchAsync(request);
					
				}
			});

			
		} else {
			// A closed session sends no request, so both guards are released here.
			blockNewUpdate = false;
			blockOldUpdate = false;
		}
		
	}
	

	protected void synchronizeDatabase(final Message lastOldMessage, final Message oldestFromNewMsg) {
		// The gap fill shares the older-page guard, so it never runs alongside a scroll-triggered
		// page.
		if(blockOldUpdate || !isActivityActive()) {
			return;
		}
		
		blockOldUpdate = true;
		
		Session session = Session.getActiveSession();
		if(session.isOpened()){
			// Fetches messages between the two timestamps, both bounds inclusive, newest first,
			// one page per round.
			String fqlQuery = "SELECT message_id, author_id, created_time, body, source, thread_id, attachment"+
					" FROM message "+
					" WHERE thread_id = "+currentThread.getThreadId()+" "+
					" AND created_time <= "+oldestFromNewMsg.getTimestamp()+
					 "  AND created_time >= "+lastOldMessage.getTimestamp()+
					 
					 "  ORDER BY created_time desc LIMIT "+MSG_FETCH_LIMIT;
			Bundle params = new Bundle();
			params.putString("q", fqlQuery);
			 
			Log.v("fqlQuery", fqlQuery);
			showLoadingIndicator(true);
			final Request request =  new Request(session,
					"/fql", 
					params, 
					HttpMethod.GET, 
					new Request.Callback() { 
						private int lastVisiblePos;
						private int selection = 0;

						public void onCompleted(Response response) {
							showLoadingIndicator(false);
							FacebookRequestError error = response.getError();
							
							
							if(error==null) {
								List<Message> msgList;
								try {
									msgList = Message.constructListFromResponse(response, reverseOrder);
									Log.v("synchronizeDatabase", "synchronizeDatabase fetched msgList.size"+msgList.size());
									
									// Trimming by id on both sides keeps only messages strictly
									// between the two boundary messages, so none are stored twice.
									removeNewerMessages(msgList, oldestFromNewMsg.getMessageId());
									removeOlderMessages(msgList, lastOldMessage.getMessageId());
									
									Log.v("synchronizeDatabase", "synchronizeDatabase after trim msgList.size"+msgList.size());
	
									// An empty round means the gap is closed and the recursion
									// stops.
									if(msgList.size() == 0){
										Log.v("synchronizeDatabase", "synchronizeDatabase no new messages"+msgList.size());
										
										blockOldUpdate = false;
									} else {
										// Each round persists its page and recurses with
										// msgList.get(0) as the new upper bound, narrowing the
										// range until a round comes back empty.
										final Message newOldestFromNewMsg = msgList.get(0);
	
										persistMsgsToDb(msgList);
										
										// Released before recursing, because synchronizeDatabase
										// returns early while the guard is set.
										blockOldUpdate = false;
										
										synchronizeDatabase(lastOldMessage, newOldestFromNewMsg);
									}
	
	
							 
								} catch (JSONException e) {
									reportSilentErrorToAcra(e, "3");
									blockOldUpdate = false;
									e.printStackTrace();
								}
							
							} else {
								Log.v("synchronizeDatabase", "synchronizeDatabase error != null");
								blockOldUpdate = false;
								handleFacebookError(error);
							}
							
						}
					}); 
			
	
			
			postOnListView(new Runnable() {
				
				@Override
				public void run() {
					Request.executeBatchAsync(request);
					
				}
			});
			
		} else {
			blockOldUpdate = false;
		}
		
	}


	/**
	 * Downloads (ordered) messages of current thread created since 'newerThan', excluding
	 * lastMsgId and older messages, and appends them to the list.
	 * @param newerThan timestamp (included)
	 * @param lastMsgId id of last loaded message
	 * @param scrollToBottom scroll list after msgList is updated
	 * @param showLoadingIndicator
	 */
	public synchronized void updateMsgListWithNew(long newerThan, final String lastMsgId, final boolean scrollToBottom, boolean showLoadingIndicator, boolean userRequest) {
		// A missing connection ends the request before anything else; the activity's check may
		// show info to the user.
		if(!checkConnectionAndShowInfo()){
			return;
		}
		
		// The refreshing status is shown even if the request is then blocked by the guard.
		if(userRequest) showStatusInfo(getString(R.string.refreshing));
		
		if(blockNewUpdate || !isActivityActive()) {
			return;
		}
		
		blockNewUpdate = true;
		Log.v("msg", "updateMsgListWithNew showLoadingIndicator="+showLoadingIndicator);
		// Recorded so onFlingDown can throttle repeated refreshes.
		lastNewUpdateTime = System.currentTimeMillis();
	
			Session session = Session.getActiveSession();
			if(session.isOpened()){
				// created_time >= newerThan is inclusive so messages in the same second are kept.
				// The last shown message is excluded by id, and ascending order fetches the page
				// right after it.
				String fqlQuery = "SELECT message_id, author_id, created_time, body, source, thread_id, attachment"+
						" FROM message "+
						" WHERE thread_id = "+currentThread.getThreadId()+"  "+
						"AND message_id!='"+lastMsgId+"'  "+
						"AND created_time >= "+newerThan+"  ORDER BY created_time asc LIMIT "+MSG_FETCH_LIMIT;
				Bundle params = new Bundle();
				params.putString("q", fqlQuery);
				 
				Log.v("fqlQuery", fqlQuery);
				
				if(showLoadingIndicator){
						showLoadingIndicator(true);
				}
				
				final Request request =  new Request(session,
						"/fql", 
						params, 
						HttpMethod.GET, 
						new Request.Callback() { 
							public void onCompleted(Response response) {
								FacebookRequestError error = response.getError();
								boolean checkIfMore = false;
	
								if(error==null) {
									List<Message> msgList;
									try {
										msgList = Message.constructListFromResponse(response, reverseOrder);
										
										// Checked before trimming. A full page of 30 means more
										// new messages may be waiting. In that case the page is
										// shown and persisted, and another poll is scheduled.
										if(msgList.size()==MSG_FETCH_LIMIT) {
											Log.v("updateMsgList", "msgList.size()==MSG_FETCH_LIMIT");
											checkIfMore = true;
										} 
										// Drops messages whose numeric id suffix is at or below
										// lastMsgId's, that is, already shown ones.
										removeOlderMessages(msgList, lastMsgId);
										
										if(trimMessages){
											trimMessages = false;
											trimMessages();
										}
										
										loadAttachments(new ArrayList<Message>(msgList));
										
										Log.v("updateMsgList", "msgList.size(): "+msgList.size());

										if(msgList.size()>0) shouldBeNew = false;
										// The list is updated when messages arrived or when this
										// poll follows a full page.
										if(isAfterMoreChcek || !msgList.isEmpty() ) {
											if(!showLoadingIndicator){
												showLoadingIndicator(true);
											}
											if(getActivity()==null){
												isAfterMoreChcek = checkIfMore;
												return;
											}
											
											// The runnable appends the messages and decides
											// whether to scroll.
											if(isActivityActive()){
												notifyDataSetChanged();
												postOnListView(new UpdateMsgListViewWithNewRunnable(msgList, scrollToBottom));
											}
											persistMsgsToDb(msgList);
										} else{
											showLoadingIndicator(false);
											isAfterMoreChcek = checkIfMore;
											blockNewUpdate = false;
											
											schedulePollingTask(false);
											return;
										}
										
										
									} catch (JSONException e) {
										reportSilentErrorToAcra(e, "4");
										
										e.printStackTrace();
									}
									
								} else {
									Log.v("updateMsgList", "error != null");
									handleFacebookError(error);
								}
								
								blockNewUpdate = false;
								isAfterMoreChcek = checkIfMore;
								showLoadingIndicator(false);
								
								// The next poll is always scheduled, since
								// updateNewMessages(false) also reaches
								// schedulePollingTask(false).
								if(!checkIfMore && !shouldBeNew){
									schedulePollingTask(false);
								} else {
									updateNewMessages(false);
								}
							}

							
						}); 
				
			
				// The request is started from the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Request.executeBatchAsync(request);
					}
				});
				
				
			} else {
				blockNewUpdate = false;
			}
			
		
	}

	

	protected void trimMessages() {
		if(msgListAdapter==null) return;
	}


	private boolean checkConnectionAndShowInfo() {
		ThreadActivity activity = (ThreadActivity) getActivity();
		// Returns false when detached; otherwise the activity decides.
		if(activity == null) return false;
		return activity.checkConnectionAndShowInfo();
	}



	/**
	 * Skipped when detached. Exceptions are reported instead of thrown, since callers include
	 * network callbacks.
	 */
	protected void postOnListView(Runnable runnable) {
		if(isActivityActive()){
			try{
				listView.post(runnable);
			} catch (Exception e) {
				Log.v(DEBUG_TAG, "postOnListView exception");
					reportSilentErrorToAcra(e, "5");
			}
		}
		
	}

	


	/**
	 * Message ids are compared by the number after a single underscore. For example, with
	 * lastMsgId "t_105", "t_104" and "t_105" are removed and "t_106" is kept. If lastMsgId cannot
	 * be parsed, or does not split into two parts, the list is left unchanged.
	 */
	protected void removeOlderMessages(List<Message> msgList, String lastMsgId) {
		if(msgList!=null){
			
			String[] splittedId = lastMsgId.split("_");
			
			if(splittedId.length == 2){
				Long lastMsgIdLong;
				try{
					lastMsgIdLong = Long.parseLong(splittedId[1]);
				} catch (Exception e){
					Log.w(DEBUG_TAG, "removeOlderMessages Cannot parse lastMsgId second part to Long msgId: "+lastMsgId);
					reportSilentErrorToAcra(new ReaderException("removeOlderMessages Cannot parse lastMsgId second part to Long msgId: "+lastMsgId), "5");
					return;
				}
			
			// The iterator's remove lets elements be deleted during the loop without a
			// ConcurrentModificationException.
			Iterator<Message> iter = msgList.iterator();
			while(iter.hasNext()){
				Message msg = iter.next();
				
				String[] splitted = msg.getMessageId().split("_");
				
				if(splitted.length == 2){
					try{
						Long id = Long.parseLong(splitted[1]);
						if(lastMsgIdLong.compareTo(id) >= 0){
							iter.remove();
						}
					} catch (Exception e){
						Log.w(DEBUG_TAG, "removeOlderMessages Cannot parse msg second part to Long msgId: "+msg.getMessageId());
						reportSilentErrorToAcra(new ReaderException("removeOlderMessages Cannot parse msg second part to Long msgId: "+msg.getMessageId()), "5");
					}
				} else {
					Log.w(DEBUG_TAG, "removeOlderMessages Msg id splitted in !=2 parts,  msg id: "+msg.getMessageId());
					reportSilentErrorToAcra(new ReaderException("removeOlderMessages Msg id splitted in !=2 parts,  msg id: "+msg.getMessageId()), "6");
					// Ids that do not split into two parts fall back to a case-insensitive string
					// comparison.
					if(lastMsgId.compareToIgnoreCase(msg.getMessageId()) >= 0){
						iter.remove();
					}
				}
			}
			} else {
				Log.w(DEBUG_TAG, "removeOlderMessages lastMsgId  id splitted in !=2 parts,  msg id: "+lastMsgId);
				reportSilentErrorToAcra(new ReaderException("removeOlderMessages lastMsgId  id splitted in !=2 parts,  msg id: "+lastMsgId), "6");
			}
		}			
	}



	/**
	 * Mirror of removeOlderMessages: drops messages whose numeric suffix is at or above
	 * lastMsgId's. For example, with "t_105", "t_105" and "t_106" go and "t_104" stays.
	 */
	protected void removeNewerMessages(List<Message> msgList, String lastMsgId) {
		if(msgList!=null){
			
			String[] splittedId = lastMsgId.split("_");
			
			if(splittedId.length == 2){
				Long lastMsgIdLong;
				try{
					lastMsgIdLong = Long.parseLong(splittedId[1]);
				} catch (Exception e){
					Log.w(DEBUG_TAG, "removeNewerMessages Cannot parse lastMsgId second part to Long msgId: "+lastMsgId+" part:");
					reportSilentErrorToAcra(new ReaderException("removeNewerMessages Cannot parse lastMsgId second part to Long msgId: "+lastMsgId+" part:"), "5");
					return;
				}
			
			
			Iterator<Message> iter = msgList.iterator();
			while(iter.hasNext()){
				Message msg = iter.next();
				
				String[] splitted = msg.getMessageId().split("_");
				
				if(splitted.length == 2){
					try{
						Long id = Long.parseLong(splitted[1]);
						if(lastMsgIdLong.compareTo(id) <= 0){
							iter.remove();
						} 
					} catch (Exception e){
						Log.w(DEBUG_TAG, "removeNewerMessages Cannot parse msg second part to Long msgId: "+msg.getMessageId());
						reportSilentErrorToAcra(new ReaderException("removeNewerMessages Cannot parse msg second part to Long msgId: "+msg.getMessageId()), "5");
					}
				} else {
					Log.w(DEBUG_TAG, "removeNewerMessages Msg id splitted in !=2 parts,  msg id: "+msg.getMessageId());
					reportSilentErrorToAcra(new ReaderException("removeNewerMessages Msg id splitted in !=2 parts,  msg id: "+msg.getMessageId()), "6");
					if(lastMsgId.compareToIgnoreCase(msg.getMessageId()) <= 0){
						iter.remove();
					} 
				}
			}
			} else {
				// INFINITY_ID ends up here. The list is kept whole and no report is sent, since
				// that id is expected.
				if(!INFINITY_ID.equals(lastMsgId)){
					Log.w(DEBUG_TAG, "removeNewerMessages lastMsgId  id splitted in !=2 parts,  msg id: "+lastMsgId);
					reportSilentErrorToAcra(new ReaderException("removeNewerMessages lastMsgId  id splitted in !=2 parts,  msg id: "+lastMsgId), "6");
				}
			}
		}	
	}

	/**
	 * Only the first attachment of each message is looked at, and only when it carries a sticker
	 * id.
	 */
	protected void loadAttachments(List<Message> msgList) {
		if(msgList==null || getActivity()==null){
			return;
		}
		
		for(final Message message : msgList){
			if(message.hasAttachment() && message.getAttachment()!=null && message.getAttachment().size()>0){
				Log.v(DEBUG_TAG, "message.hasAttachment() && message.getAttachment()!=null && message.getAttachment().size()>0");
				
				final Attachment attachment = message.getAttachment().get(0);
				
				if(attachment.stickerId!=null){
					
					
					File cacheDir = getActivity().getCacheDir();
					Log.v(DEBUG_TAG, "attachment.stickerId!=null attachment.href "+attachment.href);
					String stickerStr = "sticker"+attachment.stickerId;
					// Sticker bitmaps are looked up in the shared bitmapMap under "sticker" plus
					// the id. A hit is applied at once and skips the download.
					if(AppSingleton.INSTANCE.bitmapMap.containsKey(stickerStr)){
						attachment.setBitmap(AppSingleton.INSTANCE.bitmapMap.get(stickerStr));
						notifyDataSetChanged();
						Log.v(DEBUG_TAG, "1 "+attachment.getBitmap());
						continue;
					} else {
						Log.v(DEBUG_TAG, "2");
					}
					
					// On a miss the href is downloaded into the cache directory, and the list is
					// refreshed once a bitmap has been set.
					new ImageDownloaderAndSaver(getActivity(), cacheDir, stickerStr, attachment){
						
						@Override
						public void onTaskFinished(){
							Log.v(DEBUG_TAG, "2 "+attachment.getBitmap());
							Log.v("attach", "onTaskFinished "+attachment.getBitmap()); 
							if(attachment.getBitmap()!=null){
								MessageListFragment.this.notifyDataSetChanged();
							}
						}
					}.execute(attachment.href);
				}
			}
		}
	}

	protected void showLoadingIndicator(boolean show) {
		// One shared runnable is posted to the UI thread, because callers include AsyncTask
		// background work and network callbacks.
		if(getActivity()!=null && isAdded()){
			showLoadingIndicatorRunnable.setData(show);
			getActivity().runOnUiThread(showLoadingIndicatorRunnable);
		}
	}



	protected void notifyDataSetChanged() {
		if(isActivityActive()) {
			try {
				// Posting to the ListView makes the adapter notification run on the UI thread
				// whichever thread calls this.
				listView.post(notifyDataSetChangedRunnable);
			} catch(Exception e) {
				if(e!=null && e.getMessage()!=null) {
					Log.w(DEBUG_TAG, "notifyDataSetChanged exception: "+e.getMessage());
					reportSilentErrorToAcra(e, "8");
				}
			}
		}
		
	
	}

	
	protected void invalidateListView() {
		if(isActivityActive()) {
		 try{
			// Invalidation is likewise posted to run on the UI thread.
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					msgListAdapter.invalidateViews();
					
				}
			});
		 } catch(Exception e){
			 reportSilentErrorToAcra(e, "9");
			 if(e!=null && e.getMessage()!=null){
				Log.w(DEBUG_TAG, "invalidateListView listView exception: "+e.getMessage());
			}
		 }
		}
	}

	

	
	

	public void syncLastMessages(final int delayMilis) {
		
		// Skipped when detached or while a new-message request runs.
		if(!isActivityActive()) {
			Log.v("chat", "syncLastMessages : !isActivityActive(), aborting");
			return;
		} else if(blockNewUpdate) {
			Log.v("chat", "syncLastMessages : new update in progress, aborting");
			return;
		} 
		
		shouldBeNew = true;
		
		// Unlike schedulePollingTask, this posts without removing an earlier pending post.
		handler.postDelayed(updateNewMessagesRunnable, delayMilis);
	}

	class NotifyDataSetChangedRunnable implements Runnable{

		@Override
		public void run() {
			msgListAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	class UpdateNewMessagesRunnable implements Runnable {
		
		@Override
		public void run() {
			if(getActivity()==null || !isActivityActive()){
				return;
			}
			
			// The newest shown message is the reference. With an empty adapter nothing is
			// requested.
			Message lastMessage = msgListAdapter.getLastMessage(false);
			Log.d("polling", "lastMessage==null:"+(lastMessage==null));
			if(lastMessage != null) {
				updateMsgListWithNew(lastMessage.getCreatedTime(), lastMessage.getMessageId(), false, false, false);
			}
			
		}
		
	}
	
	class PollingRunnable implements Runnable {
		
		private boolean userRequest = false;
		
		@Override
		public void run() {
			if(getActivity()==null || !isActivityActive()){
				return;
			}
			
			Message lastMessage = msgListAdapter.getLastMessage(false);
			Log.d("polling", "lastMessage==null:"+(lastMessage==null));
			if(lastMessage != null) {
				// A user request fetches immediately, shows the loading indicator and scrolls to
				// the bottom; a timed poll does none of these.
				updateMsgListWithNew(lastMessage.getCreatedTime(), lastMessage.getMessageId(), userRequest, userRequest, userRequest);
			}
			
		}

		public void setUserRequest(boolean userRequest) {
			this.userRequest  = userRequest;
			
		}
		
	}
	
	protected void postDelayedOnListView(Runnable runnable, int delayMillis) {
		// Exceptions are reported instead of thrown, since the view may be gone.
		try{
			listView.postDelayed(runnable , delayMillis);
		} catch(Exception e){
			reportSilentErrorToAcra(e, "10");
			if(e!=null && e.getMessage()!=null){
				Log.w(DEBUG_TAG, "postDelayedOnListView exception "+e.getMessage());
			}
		}
		
	}
	

	class UpdateMsgListViewWithNewRunnable implements Runnable {

	        private List<Message> msgList;
	        private boolean scrollToBottom;
	        
	        public UpdateMsgListViewWithNewRunnable(List<Message> msgList, boolean scrollToBottom) {
	        	this.msgList = msgList;
	        	this.scrollToBottom = scrollToBottom;
	        }

			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public void run() {
				 // Read before appending, to know whether the user was at the old bottom.
				 int lastVisiblePos = listView.getLastVisiblePosition();
				 
				/** Scroll below current last visible message if current last visible message is
				 * * 2nd to last or further after received new msgs (with one widget being partially
				 *   visible misleading user that everything is displayed and there is nothing more.
				 *   
				 *   Jump without smooth scrolling when more messages may be waiting.
				 */ 
				if(reverseOrder) {
					msgListAdapter.appendInEnd(msgList, true);
					// Scrolls when asked, or when the previous last row was visible. For example,
					// 40 rows plus 5 new gives 45, and 45 - 5 - 1 = 39, the old last index.
					if(scrollToBottom || lastVisiblePos == msgListAdapter.getCount()-msgList.size()-1){
						
						// The list jumps without animation when a full page suggests more messages
						// are coming.
						if(!isAfterMoreChcek && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
							listView.smoothScrollToPosition(listView.getCount()-1);
						} else {
							listView.setSelection(listView.getCount()-1);
						}
						
					}	
				} else {
					// In normal order new messages go on top, and the scroll to position 0 is
					// posted after the adapter change.
					msgListAdapter.appendInFront(msgList);
					
					if(scrollToBottom){
						
						postOnListView(new Runnable() {
							
							@Override
							public void run() {
								listView.setSelection(0);
							}
						});
					}	
				}
			}

	}


	class ShowLoadingIndicatorRunnable implements Runnable {
		
		boolean show = false;

		public void setData(boolean show) {
			this.show = show;
		}

		@Override
		public void run() {
			AppSingleton.INSTANCE.showMsgLoadingIndicator(show);
			
		}
		
	}
	
	
	class UpdateMsgListViewWithOlderRunnable implements Runnable {

		public void setData(List<Message> msgList, boolean scrollToBottom) {
			this.msgList = msgList;
			this.scrollToBottom = scrollToBottom;
		}

        /**
         * Written by setData just before each post. The runnable uses whatever values are current
         * when it runs.
         */
        List<Message> msgList;
        boolean scrollToBottom = false;

		@Override
		public void run() {
			updateMsgListViewWithOlderInner(msgList, scrollToBottom);
		}

	}
	


	class UpdateMsgListWithOlderAsyncTask extends AsyncTask<Object, Void, Void> {
	    // Do the long-running work in here
	    protected Void doInBackground(Object... params) {
	    	// The task expects exactly (Long olderThan, String lastMsgId, Boolean scrollToBottom).
	    	// Any other count releases the guard and returns.
	    	if(params.length != 3){
	    		blockOldUpdate = false;
	    		showLoadingIndicator(false);
	    		return null;
	    	}

	    	Long olderThan = (Long) params[0];
	    	String lastMsgId = (String) params[1];
	    	Boolean scrollToBottom = (Boolean) params[2];
	    			    	
	    	
	    	// Runs off the UI thread, so the database read and FQL setup do not block the
	    	// interface.
	    	updateMsgListWithOlderInner(olderThan, lastMsgId, scrollToBottom);
	       
	        return null;
	    }
	    @Override
		protected void onPreExecute() {
	    	blockOldUpdate = true;
			showLoadingIndicator(true);
		}
	    
	    @Override
		protected void onPostExecute(Void result) { 
		}
	}


	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		checkAndUpdateOlder(firstVisibleItem, visibleItemCount, totalItemCount);
	}



	private void checkAndUpdateOlder(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Skips callbacks made while the list has no rows, such as during layout.
		if(visibleItemCount == 0 || totalItemCount == 0){
			Log.v("msg update ", "checkAndUpdateOlder visibleItemCount == 0 || totalItemCount == 0");
			return;
		}
		if(!currentThread.isMock()){
			boolean update = false;
			if(reverseOrder){
				// In reverse order the oldest row is at the top, so position 0 triggers a load.
				// Otherwise the bottom edge does: for example, 30 items with 10 visible and first
				// visible 20 gives 30 - 10 == 20.
				if(firstVisibleItem==0) update = true;
			} else{
				if(totalItemCount - visibleItemCount==firstVisibleItem) update = true;
			}
			    				
			if(update){
				// Throttle: within 300 or 1000 ms of the last older load, depending on its source,
				// nothing is requested.
				if(System.currentTimeMillis() - lastUpdateTime <= updateOldDelayMinMilis){
					Log.v("msg update ", "System.currentTimeMillis() - lastUpdateTime <= updateDelayMinMilis "+update);
					return;
				}
				Log.v("onScroll ", "firstVisibleItem==0");
				Session session = Session.getActiveSession();
				if(session==null || !session.isOpened()){
					Log.v("session", "session==null || !session.isOpened()");
					return;
				}
				Message msg;
				if(reverseOrder){
					// The oldest shown message supplies the time and id bounds for the next page.
					msg = msgListAdapter.getFirstMessage(false);
				} else {
					msg = msgListAdapter.getLastMessage(false);
				}
				if(msg != null){
					updateMsgList(msg.getCreatedTime(), msg.getMessageId(), false);
				}
			}
		}
	}
	
	private void checkAndUpdateOlder() {
		if(!currentThread.isMock()){
			try{
    		// The visible count is taken as the difference between the last and first visible
    		// positions.
    		int visibleItemCount = listView.getLastVisiblePosition()- listView.getFirstVisiblePosition();

    		Log.v("msg update ", "checkAndUpdateOlder");
			checkAndUpdateOlder(listView.getFirstVisiblePosition(), visibleItemCount, msgListAdapter.getCount());
			} catch(Exception e){
				reportSilentErrorToAcra(e, "11");
				Log.w(DEBUG_TAG, "checkAndUpdateOlder exception : "+e.getCause());
			}
		}
	}
	
	public void updateMsgList(Date olderThan, String lastMsgId, boolean scrollToBottom) {
		// FQL created_time is in seconds, so milliseconds are divided and truncated. For example,
		// 5999 ms becomes 5.
		long timestamp = olderThan.getTime()/1000;
		updateMsgListWithOlder(timestamp, lastMsgId, scrollToBottom);
	}
	
	public void updateMsgListWithNew(Date newerThan, String lastMsgId,
			boolean scrollToBottom,
			boolean showLoadingIndicator,
			boolean userRequest) {
		// Same milliseconds-to-seconds conversion for the new-message query.
		long timestamp = newerThan.getTime()/1000;
		updateMsgListWithNew(timestamp, lastMsgId, scrollToBottom, showLoadingIndicator, userRequest);
		
	}
	
	/**
	 * Load older messages if the list is scrolled to its oldest item.
	 */
	public void onFlingUp() {
		Log.v("msg update ", "onFlingUp");
		checkAndUpdateOlder();
	}



	public void onFlingDown() {
		Log.v("msg update", "onFlingDown()");
		
		boolean update = false;
		
		// A running new-message request or the 1000 ms throttle since the last one suppresses the
		// refresh.
		if(blockNewUpdate) return;
		
		
		if(System.currentTimeMillis() - lastNewUpdateTime <= updateDelayMinMilis){
			return;
		}
		
		// Returns early when touching the list throws.
		if (!checkIfCanTouchUi() ) {
			return;
		}
		
		
		if (reverseOrder) {
			// Refreshes only when the newest row is visible.
			if (listView.getLastVisiblePosition() == msgListAdapter.getCount() - 1) {
				update = true;
			}
		}

		if (update && msgListAdapter.getCount() != 0) {
			// Marks a trim and polls immediately, as a user request.
			trimMessages = true;
			updateNewMessages(true);
		}

	}
	
	private boolean checkIfCanTouchUi() {
		boolean canTouch;
		try{
			// Any exception from the list is taken to mean the view cannot be used right now.
			listView.getLastVisiblePosition();
			canTouch = true;
		} catch(Exception e){
			reportSilentErrorToAcra(e, "12");
			canTouch = false;
		}
		return canTouch;
	}

	/**
	 * Schedules polling for new messages (immediately for user request).
	 */
	public void updateNewMessages(boolean incomingEvent) {
		// Mock threads are never polled.
		if(!currentThread.isMock()){
			schedulePollingTask(incomingEvent);
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures"; 

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, 
                float velocityX, float velocityY) {
        	
        	// Screen y grows downward, so a negative velocity is an upward finger motion toward
        	// the newest messages; a positive one goes toward the oldest.
        	if(velocityY < 0){
        		onFlingDown();
        	} else {
        		onFlingUp();
        	}
            
            return true;
        }
    }



	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mDetector.onTouchEvent(event);
		// Returning false leaves the touch to the ListView, so scrolling and clicks still work
		// after the detector has seen it.
		return false;
	}
	
	private boolean isActivityActive() {
		// "Active" here just means attached: getActivity is non-null.
		return getActivity()!= null;
	}

	public void setChatActive(boolean chatActive) {
		this.chatActive  = chatActive;
		
	}


	private void showStatusInfo(String status) {
		ThreadActivity activity = (ThreadActivity) getActivity();
		if(activity!=null)
		activity.showStatusInfo(status, false);
		
	}
	
	protected void persistMsgsToDb(final List<Message> messages) {
		// Nothing is stored for empty lists, mock threads or a detached fragment.
		if(messages==null || messages.size()==0 || currentThread.isMock() || !isActivityActive()) {
			return;
		}
		
		if(MessageListFragment.PERSIST_MSGS) 
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The task is started on the UI thread; the database write happens in its
				// background step.
				new PersistMsgsToDbAsyncTask().execute(messages);
				
			}
		});
	}


	class PersistMsgsToDbAsyncTask extends AsyncTask<List<Message>, Void, Void> {

		@Override
		protected Void doInBackground(List<Message>... params) {
			if(params.length == 0 ) 
				return null;

			List<Message> messages = params[0];
			// The helper receives a copy of the list.
			DatabaseHelper.persistMsgsToDb(new ArrayList<Message>(messages), getActivity());
			
			return null;
		}
	}

	public void setThread(FbThread newThread) {
		// The thread changes only when the stable id differs, so re-selecting the same thread
		// keeps its list. The clear is posted and therefore runs before any update posted by the
		// next load.
		if(currentThread==null || currentThread.getStableId() != newThread.getStableId()){
			currentThread = newThread;
			postOnListView(new Runnable() {
				@Override
				public void run() {
					msgListAdapter.clearList();
					msgListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void scrollToBottom() {
		postOnListView(new Runnable() {
			
			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public void run() {
				Log.i("scroll", "scroll to bottom");
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				
				// Smooth scrolling needs API level 8 (Froyo); older versions jump.
				listView.smoothScrollToPosition(listView.getCount() - 1);
				} else {
					listView.setSelection(listView.getCount() - 1);
				}
			}
		});
		
		
	}


	public void syncMsgList() {
		// Re-arms polling and reloads the newest page through the older-page path, from the
		// database if possible.
		startPolling = true;
		updateMsgListWithOlder(INFINITY_TIME, INFINITY_ID, true);
		
	}
	
	private void reportSilentErrorToAcra(Throwable e, String errorCode){
		// The code suffix is appended to the tag, so each reporting site can be told apart.
		AppSingleton.INSTANCE.reportSilentError(e, DEBUG_TAG+errorCode, Thread.currentThread().getName(), getActivity());
	}
	
	public void onLoaded(long loadTime, String timingName) {
		if(getActivity()==null){
					return;
		}
		
		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		
		if(easyTracker == null){
			return;
		}

		// The timing is labelled with the network type, so Wi-Fi and mobile load times are
		// separated in analytics.
		String networkName = AppSingleton.INSTANCE.isOnWifi? "wifi" : "phone network"; 
		easyTracker.send(MapBuilder.createTiming("facebook",    // Timing category (required)
		        loadTime,       // Timing interval in milliseconds (required)
		        timingName,  // Timing name 
		        networkName).build()			  // Timing label 
		
		);
	}

	/**
	 * While true, each completed initial request reports its load time.
	 */
	boolean reportTiming = true;

	@Override
	public void onResume() {
		super.onResume();
		// The ROUND view mode uses a coloured background without dividers; other modes use white
		// with a 1 dp divider.
		if(AppSingleton.MsgListView.ROUND.equals(AppSingleton.INSTANCE.msgListViewMode)){
			listView.setBackgroundColor(MessageListAdapter.MSG_COLOR2);
			listView.setDividerHeight(0);
		} else{
			listView.setBackgroundColor(Color.WHITE);
			listView.setDividerHeight(AppSingleton.INSTANCE.getPxFromDp(1));
		}
	}


	public void prepareCostlyViews() {
		if(AppSingleton.MsgListView.ROUND.equals(AppSingleton.INSTANCE.msgListViewMode)){
			// Runs off the UI thread: after 200 ms it calls populateItemViewMap(1) five times, 200
			// ms apart, about 1.2 s in all.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(200);
						for(int i = 0; i<5; i++){
							msgListAdapter.populateItemViewMap(1);
							Thread.sleep(200);
						}
						
					} catch (Exception e) {
						reportSilentErrorToAcra(e, "prepareCostlyViews");
					}
					
				}
			}).start();
		}
		
	}

	

}
