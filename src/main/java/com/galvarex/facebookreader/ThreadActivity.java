/*
 * Shows one message thread and lets the user chat in it. onCreate finds the thread by id in the
 * AppSingleton thread list, or builds a placeholder "mock" thread for a single user id when no
 * thread id is given. It then fills MessageListFragment, titles the action bar and creates an
 * FbChat unless userIdList holds more than one id. Sending goes through sendMessageViaChat, which
 * sends at once or stores the text and connects first. FbChat reports back through
 * onConnectedToChat, onMessageSent, onMessageSendingFailed and onDisconnectedFromChat, and each
 * callback does its UI work through runOnUiThread, updating threadStatusInfo, the send button and
 * the start/end chat menu items. After a mock thread's first message is sent, a Timer runs an FQL
 * query until the real thread shows up and swaps it in, while chatOpen, sendMsgAfterConnected,
 * msgToSend and targetUserUid carry chat state between these paths.
 */
package com.galvarex.facebookreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galvarex.facebookreader.chat.v2.ChatChangeHandler;
import com.galvarex.facebookreader.chat.v2.ChatMessage;
import com.galvarex.facebookreader.chat.v2.FbChat;
import com.galvarex.facebookreader.exception.ReaderException;
import com.galvarex.facebookreader.model.Attachment;
import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.DialogHelper;
import com.galvarex.facebookreader.util.GifDecoderView;
import com.galvarex.facebookreader.util.ImageDownloaderAndSaver;
import com.galvarex.facebookreader.util.MessageHelper;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper.ThreadTableDefinition;
import com.galvarex.facebookreader.util.UrlHelper;
import com.galvarex.facebookreader.util.UserImageLoaderAsyncTask;
import com.galvarex.facebookreader.util.UserPhotosLoader;
import com.galvarex.facebookreader.view.ClickableUrlSpan;
import com.galvarex.facebookreader.view.SingleMessageView;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity is the URL-click target for message spans, the FbChat
 * event handler and the loader of user photos for the list.
 */
public class ThreadActivity extends FragmentActivity implements
        ClickableUrlSpan.UrlClickHandler, ChatChangeHandler, UserPhotosLoader {
    private static final String DEBUG_TAG = "ThreadActivity";

    /**
     * Maximum length passed to MessageHelper.createMessageSnippet when a failed message's text is
     * quoted in the status line.
     */
    protected static final int SNIPPED_LEN_LIMIT = 35;
    /**
     * Default delay before a status text set by showStatusInfo is hidden, and how long the
     * no-internet banner stays on screen.
     */
    protected static final int INFO_DELAY_MILIS = 2500;
    /**
     * ARGB colour for ordinary status text; ChangeStatusInfoVisibilitiRunnable resets the status
     * line to it after each message.
     */
    protected static final int INFO_STATUS_COLOR = 0xFF888888;
    /**
     * ARGB colour for failure status text, such as a message that was not sent or a failed chat
     * connection.
     */
    protected static final int FAILURE_STATUS_COLOR = 0xFFFF0000;
    /**
     * Once the running id counter in setupActionBar passes this value, the title gets "..." and no
     * more names are added.
     */
    private static final int USER_LIST_SIZE_LIMIT = 4;
    public static final String USER_ID_EXTRA = null;
    private SingleMessageView singleMessageView;
    private TextView threadStatusInfo;
    private View chatPanel;
    private List<Long> userIdList;

    /**
     * Full-window popup that shows one message. Back and Up close it first, before they navigate.
     */
    PopupWindow singleMessagePopupWindow;
    /**
     * The thread on screen. SyncNewThreadTimerTask replaces it when the real thread behind a mock
     * one is found.
     */
    FbThread currentThread;
    boolean messagePopupClick = true;
    /**
     * Set when the user asks for a connection (openChat or a send while disconnected) and when a
     * connection comes up. It decides whether a drop is announced and whether
     * CheckIfCOnnectedToCHatRunnable keeps retrying.
     */
    private boolean chatOpen;
    /**
     * Pending-send flag. With msgToSend it holds a message typed while disconnected, until
     * ConnectedToChatRunnable sends it and clears both.
     */
    private boolean sendMsgAfterConnected = false;
    private String msgToSend = null;
    /**
     * Recipient of the pending message, saved in sendMessageViaChat because the connect callback
     * carries no user.
     */
    private long targetUserUid;
    private MessageListFragment msgListFragment;
    private View mainLayout;
    private View mainConnectionStatusInfo;
    private EditText messageEditText;
    private Button sendMsgButton;

    /**
     * Each runnable is one shared instance whose fields are overwritten by setData before posting.
     * If two posts happen before the first runs, both runs see the later data.
     */
    private OnMessageSentRunnable onMessageSentRunnable = new OnMessageSentRunnable();
    private ShowStatusInfoRunnable showStatusInfoRunnable = new ShowStatusInfoRunnable();
    private ChangeStatusInfoVisibilitiRunnable changeStatusInfoVisibilitiRunnable = new ChangeStatusInfoVisibilitiRunnable();
    private ShowNotConnectedToInternetStatusRunnable showNotConnectedToInternetStatusRunnable = new ShowNotConnectedToInternetStatusRunnable();
    private DisconnectedFromChatRunnable disconnectedFromChatRunnable = new DisconnectedFromChatRunnable();

    private PrivyApplication application;
    private AdView adView;
    /**
     * Created by findNewThreadAndSync. SyncNewThreadTimerTask schedules its own retries on this
     * same timer.
     */
    private Timer timer;
    /**
     * Delay before each new-thread query, both the first one and every retry while the thread is
     * still a mock.
     */
    private static final long SYNC_NEW_THREAD_DELAY_MLLIS = 2000;
    /**
     * Interval between reconnect attempts while a message is waiting to be sent.
     */
    private static final int CONN_CHECK_DELAY = 10000;
    Handler handler = new Handler();
    private FbChat chat;
    /**
     * Saved in onCreateOptionsMenu so the connect and disconnect runnables can swap the start/end
     * chat items. It stays null until the menu is created, which is why they check it.
     */
    private Menu menu;
    private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();

    /**
     * List view mode seen at the last onResume. A change triggers a full list invalidation.
     */
    private AppSingleton.MsgListView theme;
    private ProgressDialog mDialog;

    /**
     * Builds the screen only when the app is initialised and the current user and thread list
     * exist; otherwise it navigates up. The order matters: initChatPanel must run before initChat
     * reads chatPanel, and the thread init must fill userIdList before setupActionBar and initChat
     * iterate it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);

        application = (PrivyApplication) this.getApplication();
        mainConnectionStatusInfo = findViewById(R.id.threadConnectionStatusInfo);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        msgListFragment = (MessageListFragment) fragmentManager.findFragmentById(R.id.msgList);

        mainLayout = findViewById(R.id.mainLayout);

        initChatPanel();

        loadPreferences();

        Log.d(DEBUG_TAG, "ThreadActivity AppState.INSTANCE.state: "
                + AppSingleton.INSTANCE.state);
        if (!AppSingleton.AppState.NOT_INITIALIZED.equals(AppSingleton.INSTANCE.state)
                && AppSingleton.INSTANCE.currentUser != null
                && AppSingleton.INSTANCE.getThreadList() != null) {
            final Intent intent = getIntent();
            // A thread id of 0, which is also what a missing extra yields, selects the mock path
            // for a conversation that has no thread yet.
            long threadId = intent.getLongExtra("THEAD_ID_EXTRA", 0);
            long userId = intent.getLongExtra(UserListFragmentBase.USER_ID_EXTRA, 0);
            if (threadId == 0) {
                Log.d(DEBUG_TAG, "MOCK THREAD!");
                initMockThread(userId);
            } else {
                Log.d(DEBUG_TAG, "NORMAL THREAD");
                initNormalThread(threadId);
            }
            // initNormalThread leaves currentThread null after navigating up when the id was not
            // found, so creation stops here instead of working on a null thread.
            if (currentThread == null) {
                this.reportSilentErrorToAcra(
                        new Exception("currentThread==null"),
                        "currentThread==null");
                finish();
                return;
            }
            // This only marks the in-memory thread as seen. The database row is cleared in
            // initNormalThread.
            currentThread.setUnseen(false);

            GifDecoderView msgLoadingIndicator = (GifDecoderView) findViewById(R.id.threadLoadingIndicatorBar);
            threadStatusInfo = (TextView) findViewById(R.id.threadStatusInfo);

            // The raw loading_bar resource drives the GIF indicator, which is also published
            // through AppSingleton so other code can show or hide it.
            InputStream is = getResources().openRawResource(
                    R.drawable.loading_bar);
            msgLoadingIndicator.setGif(is);
            AppSingleton.INSTANCE.setMsgLoadingIndicator(msgLoadingIndicator);

            msgListFragment.setThread(currentThread);
            final Session session = Session.getActiveSession();
            Log.v("session", "ThreadActivity");
            // The list is loaded here only when a Facebook session exists; without one the
            // fragment holds the thread but no messages are loaded at this point.
            if (session != null) {
                Log.v("session", "ThreadActivity session!=null && session.isOpened()");
                msgListFragment.initMsgList();
            }
            setupActionBar();
            setupSingleMessagePopup();
            // The chat starts inactive. OnMessageSentRunnable switches it on after the first
            // successful send.
            msgListFragment.setChatActive(false);

            initChat();

            adView = (AdView) findViewById(R.id.adView2);
            // Ads load only when the application allows them, and the view is made visible only
            // once an ad has actually loaded.
            if (application.showAds()) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                        AdRequest.DEVICE_ID_EMULATOR).addTestDevice(
                        "TEST_DEVICE_ID").build();

                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });

                application.displayInterstitial();
            }
        } else {
            try {
                // If navigating up throws, the error is reported and the activity simply finishes.
                NavUtils.navigateUpFromSameTask(this);
            } catch (Exception ex) {
                this.reportSilentErrorToAcra(
                        ex,
                        "navigateUpFromSameTask");
                finish();
            }
        }
    }

    /**
     * Linear search of the shared thread list by id. On a miss it reports the error, shows a toast
     * and leaves. On a hit it clears the thread's unseen flag in the database and builds
     * userIdList from everyone except the current user.
     */
    private void initNormalThread(long threadId) {
        Iterator<FbThread> iterator = AppSingleton.INSTANCE.getThreadList()
                .iterator();
        while (iterator.hasNext()) {
            FbThread t = iterator.next();
            if (t.getThreadId().equals(threadId)) {
                currentThread = t;
                break;
            }
        }
        if (currentThread == null) {
            this.reportSilentErrorToAcra(new ReaderException(
                            "initNormalThread currentThread==null"),
                    "initNormalThread");
            showToast("Error initializing thread!");
            try {
                NavUtils.navigateUpFromSameTask(this);
            } catch (Exception e) {
                this.reportSilentErrorToAcra(e,
                        "navigateUpFromSameTask ");
                finish();
            }
        } else {
            updateThreadInDB(currentThread);

            Log.v("thread", "current user: "
                    + AppSingleton.INSTANCE.currentUser.uid);
            // ---- collect recent users ----
            Set<Long> uidSet;
            List<Long> otherUserIds;
            // When the counts differ, recipients who are not among the recent authors are added
            // after them, and uidSet keeps out duplicates. Example: authors [me, A] and recipients
            // [me, A, B] give [A, B]. When the counts are equal, only recent authors are used.
            if (currentThread.getRecipients().size() != currentThread
                    .getRecentAuthors().size()) {
                uidSet = new HashSet<Long>();
                otherUserIds = new ArrayList<Long>();
                for (Long uid : currentThread.getRecentAuthors()) {
                    if (!uid.equals(AppSingleton.INSTANCE.currentUser.uid)) {
                        Log.v("thread", "uid: " + uid);
                        otherUserIds.add(uid);
                    }
                }
                uidSet.addAll(otherUserIds);
                otherUserIds.remove(null);
                for (Long uid : currentThread.getRecipients()) {
                    if (!uidSet.contains(uid)
                            && !uid.equals(AppSingleton.INSTANCE.currentUser.uid)) {
                        uidSet.add(uid);
                        Log.v("thread", "uid2: " + uid);
                        otherUserIds.add(uid);
                    }
                }
            } else {
                otherUserIds = new ArrayList<Long>();
                for (Long uid : currentThread.getRecentAuthors()) {
                    if (!uid.equals(AppSingleton.INSTANCE.currentUser.uid)) {
                        Log.v("thread", "uid: " + uid);
                        otherUserIds.add(uid);
                    }
                }
            }
            userIdList = otherUserIds;
        }
    }

    /**
     * Posts to the UI thread, so the toast can be requested from any thread.
     */
    private void showToast(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ThreadActivity.this, string, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Placeholder thread with id 0 and the mock flag set. The single target id makes initChat
     * create a chat, and onMessageSent later starts looking for the real thread.
     */
    private void initMockThread(long userId) {
        currentThread = new FbThread();
        currentThread.setThreadId(0L);
        currentThread.setIsMock(true);
        userIdList = new ArrayList<Long>();
        userIdList.add(userId);
    }

    private void initChatPanel() {
        messageEditText = (EditText) findViewById(R.id.messageEditText);
        sendMsgButton = (Button) findViewById(R.id.sendMessageButton);
        chatPanel = findViewById(R.id.chatPanel);
    }

    /**
     * With more than one other participant the chat panel is hidden and chat stays null, and every
     * chat path in this class checks for null. With zero or one id a new FbChat is created and
     * reports to this activity.
     */
    private void initChat() {
        if (userIdList.size() > 1) {
            Log.v("chat", "group thread, chat not started");
            // TODO GROUP CHAT
            chatPanel.setVisibility(View.GONE);
            chat = null;
        } else {
            chat = new FbChat(this);
            chat.registerMessageSendHandler(this);
            chatPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets UNSEEN to 0 for this thread's row, only when the database is open and writable. The
     * numeric id goes straight into the where clause, and update errors are reported instead of
     * thrown.
     */
    private void updateThreadInDB(FbThread thread) {
        SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
        if (db != null && !db.isReadOnly() && db.isOpen() && thread != null) {
            ContentValues values = new ContentValues();
            values.put(ThreadTableDefinition.UNSEEN, 0);

            String whereClause = "thread_id=" + thread.getThreadId();
            String[] whereArgs = null;
            try {
                int rowsAffected = db.update(ThreadTableDefinition.TABLE_NAME, values, whereClause, whereArgs);
                Log.d("db", "updateThreadInDB " + thread.getThreadId() + "rows affected: " + rowsAffected);
            } catch (Exception ex) {
                this.reportSilentErrorToAcra(ex, "thread upd");
            }
        }
    }

    /**
     * The popup gets no size here. showMessagePopup sizes it to the content view each time it is
     * shown.
     */
    private void setupSingleMessagePopup() {
        singleMessageView = new SingleMessageView(this);
        singleMessagePopupWindow = new PopupWindow(this);
        singleMessagePopupWindow.setContentView(singleMessageView);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        // Builds the title from known users. The counter also counts ids that are skipped, so
        // unknown users use up the limit too. Example: five known ids give "A, B, C, D..." because
        // the fifth pass adds "..." and stops. Groups use first names, and a single user gets the
        // full name.
        StringBuffer titleBuffer = new StringBuffer();
        int counter = 0;
        for (Long uid : userIdList) {
            User targetUser = AppSingleton.INSTANCE.uidToUser.get(uid);
            counter++;
            if (targetUser == null
                    || targetUser.uid == AppSingleton.INSTANCE.currentUser.uid) {
                continue;
            }
            if (counter > USER_LIST_SIZE_LIMIT) {
                titleBuffer.append("...");
                break;
            }
            if (titleBuffer.length() > 0)
                titleBuffer.append(", ");
            if (userIdList.size() > 1) {
                titleBuffer.append(targetUser.firstName);
            } else {
                titleBuffer.append(targetUser.name);
            }

        }
        // On Honeycomb and later the action bar gets the Up arrow and the title. Older systems
        // only set the window title, and an empty title leaves the default in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            if (titleBuffer.length() > 0) {
                getActionBar().setTitle(titleBuffer.toString());
            }
        } else {
            if (titleBuffer.length() > 0) {
                setTitle(titleBuffer.toString());
            }
        }

    }

    /**
     * Hides "go to Facebook" when the package is missing. With no chat both chat items are hidden;
     * otherwise exactly one is shown, depending on whether the chat is connected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.thread, menu);
        if (!isFacebookInstalled()) {
            MenuItem item = menu.findItem(R.id.thread_goToFb);
            item.setVisible(false);
        }

        MenuItem startChatItem = menu.findItem(R.id.thread_start_chat);
        MenuItem endChatItem = menu.findItem(R.id.thread_end_chat);

        if (chat == null) {
            startChatItem.setVisible(false);
            endChatItem.setVisible(false);
        } else {
            final boolean connected = chat.isConnected();
            startChatItem.setVisible(!connected);
            endChatItem.setVisible(connected);
        }

        this.menu = menu;

        return true;
    }

    /**
     * The message comes from the long-pressed list position. Copy writes its body to the
     * clipboard. Resend first removes a failed entry so the new placeholder takes its place, and
     * passes false so the edit box keeps its text.
     */
    @Override
    @SuppressLint("ServiceCast")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        final Message message = (Message) msgListFragment.getListAdapter().getItem(
                info.position);
        if (message != null && msgListFragment.getListAdapter().getCount() > info.position) {
            Log.v("menu", message.getBody());
            switch (item.getItemId()) {
                case R.id.thread_context_copy:
                    // Gets a handle to the clipboard service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(
                                "Message body", message.getBody());
                        clipboard.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(message.getBody());
                    }
                    return true;
                case R.id.thread_context_resend:
                    if (message.isError) {
                        msgListFragment.msgListAdapter.removeItem(info.position);
                    }
                    sendMessageViaChat(message.getBody(), false);
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // The item is consumed even when no message was found at that position.
        return true;
    }

    /**
     * Start and end chat both show the loading indicator right away. It is hidden again by the
     * connected, disconnected or offline-banner runnables.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                if (singleMessagePopupWindow.isShowing()) {
                    singleMessagePopupWindow.dismiss();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;

            case R.id.thread_refresh:
                msgListFragment.updateNewMessages(true);
                return true;

            case R.id.thread_start_chat:
                msgListFragment.showLoadingIndicator(true);
                openChat();
                return true;

            case R.id.thread_end_chat:
                msgListFragment.showLoadingIndicator(true);
                closeChat();
                return true;

            case R.id.thread_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            case R.id.thread_goToFb:
                if (!userIdList.isEmpty() && isFacebookInstalled()) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/"
                                + userIdList.get(0))));
                    } catch (Exception ex) {
                        reportSilentErrorToAcra(ex, "1");
                        DialogHelper.showMDialog(
                                getString(R.string.problem_openinig_facebook), this);
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing while offline, apart from the banner checkConnectionAndShowInfo shows. The ad
     * is hidden to make room for the chat.
     */
    public void sendMessageButtonClicked(View view) {
        if (checkConnectionAndShowInfo()) {
            String msg = messageEditText.getText().toString();
            adView.setVisibility(View.GONE);
            sendMessageViaChat(msg, true);
        }
    }

    /**
     * Nothing happens for null or empty text or a missing chat. Each known other user gets the
     * message; since a chat exists only for zero or one other id, that means at most one
     * recipient. The UTF-8 round trip rebuilds the same text, and only an unsupported charset
     * aborts it.
     */
    private void sendMessageViaChat(String msg, boolean normal) {
        String encodedMsg;
        if (msg != null && msg.length() != 0 && chat != null) {
            try {
                byte[] msgBytes = msg.getBytes("UTF8");
                encodedMsg = new String(msgBytes, "UTF8");
            } catch (UnsupportedEncodingException e) {
                reportSilentErrorToAcra(e, "2");
                e.printStackTrace();
                return;
            }
            for (Long uid : userIdList) {
                User targetUser = AppSingleton.INSTANCE.uidToUser.get(uid);
                if (targetUser != null
                        && targetUser.uid != AppSingleton.INSTANCE.currentUser.uid) {

                    msgListFragment.showLoadingIndicator(true);
                    targetUserUid = targetUser.uid;
                    Message mockMessage;
                    // Not connected: the text is parked, the send button is disabled and a connect
                    // is started. ConnectedToChatRunnable sends it later, and a retry check is
                    // scheduled every CONN_CHECK_DELAY in case the connection never comes.
                    if (!chat.isConnected()) {
                        // message is sent once the chat connection is established
                        chatOpen = true;
                        sendMsgButton.setEnabled(false);
                        sendMsgAfterConnected = true;
                        msgToSend = encodedMsg;
                        threadStatusInfo.setTextColor(INFO_STATUS_COLOR);
                        threadStatusInfo.setVisibility(View.VISIBLE);
                        threadStatusInfo.setText(getString(R.string.connecting_to_chat));
                        chat.connectToChat(true);

                        msgListFragment.postDelayedOnListView(new CheckIfCOnnectedToCHatRunnable(),
                                CONN_CHECK_DELAY);
                    } else {
                        sendMsgButton.setEnabled(false);
                        threadStatusInfo.setTextColor(INFO_STATUS_COLOR);
                        threadStatusInfo.setVisibility(View.VISIBLE);
                        threadStatusInfo.setText(getString(R.string.sending_message));
                        mockMessage = new Message(encodedMsg);
                        insertMockMessage(mockMessage);
                        msgListFragment.scrollToBottom();
                        chat.connectAndSendMessage(mockMessage, targetUser.uid);
                        if (normal)
                            messageEditText.setText(null);
                    }
                }
            }
        }
    }

    /**
     * Adds a not-yet-confirmed message to the adapter. If sending fails the message is flagged
     * isError, and tapping or resending it removes the entry and sends again.
     */
    private void insertMockMessage(Message msg) {
        msgListFragment.msgListAdapter.insertNewMessageStump(msg);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.thread_context_menu, menu);
    }

    /**
     * Reports whether the package com.facebook.katana is installed; getApplicationInfo throws
     * NameNotFoundException when it is absent.
     */
    public boolean isFacebookInstalled() {
        boolean found = true;
        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);

        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    /**
     * Same check as isFacebookInstalled, for the package com.facebook.orca.
     */
    public boolean isFacebookMessengerInstalled() {
        boolean found = true;
        try {
            getPackageManager().getApplicationInfo("com.facebook.orca", 0);

        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    private void loadPreferences() {
        application.loadPreferences();
    }

    /**
     * Only the first attachment is considered. A sticker is looked up in the shared bitmapMap
     * under "sticker" plus its id; on a hit it is shown at once, on a miss it is downloaded into
     * the cache directory, stored in the map and shown. A null result or a non-sticker attachment
     * falls back to showAttachmentImage(true).
     */
    public void showMessagePopup(Message message) {
        Log.v(DEBUG_TAG, "message.hasAttachment() " + message.hasAttachment());
        Log.v(DEBUG_TAG, "message.getAttachment()!=null " + (message.getAttachment() != null));
        singleMessageView.setMessage(message, this);
        if (message.hasAttachment()
                && message.getAttachment() != null
                && message.getAttachment().size() > 0) {

            Log.v(DEBUG_TAG, "message.hasAttachment() && message.getAttachment()!=null && message.getAttachment().size()>0");

            // if message has sticker attachment:
            // - check static bitmaps map if it has sticker else download it
            final Attachment attachment = message.getAttachment().get(0);
            if (attachment.stickerId != null) {
                File cacheDir = this.getCacheDir();

                Log.v(DEBUG_TAG, "attachment.stickerId!=null");
                final String stickerStr = "sticker" + attachment.stickerId;
                if (AppSingleton.INSTANCE.bitmapMap.containsKey(stickerStr)) {
                    attachment.setBitmap(AppSingleton.INSTANCE.bitmapMap.get(stickerStr));
                    singleMessageView.showAttachmentImage(attachment.getBitmap());
                    Log.v(DEBUG_TAG, "1 " + attachment.getBitmap());
                } else {
                    msgListFragment.showLoadingIndicator(true);
                    Log.v(DEBUG_TAG, "2");
                    new ImageDownloaderAndSaver(this, cacheDir, stickerStr, attachment) {
                        @Override
                        public void onTaskFinished() {
                            Log.v(DEBUG_TAG, "2 " + attachment.getBitmap());
                            if (attachment.getBitmap() != null) {
                                AppSingleton.INSTANCE.bitmapMap.put(stickerStr,
                                        attachment.getBitmap());

                                singleMessageView.showAttachmentImage(attachment.getBitmap());
                            } else {
                                singleMessageView.showAttachmentImage(true);
                            }
                            msgListFragment.showLoadingIndicator(false);
                        }
                    }.execute(attachment.href);
                }

            } else {
                singleMessageView.showAttachmentImage(true);
            }
        }
        // The popup is anchored at the top of the content view and then resized to that view's
        // full width and height.
        View view = this.findViewById(android.R.id.content);
        singleMessagePopupWindow.showAtLocation(view, Gravity.TOP, 0, 0);
        singleMessagePopupWindow.update(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Back first closes an open message popup and only otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (singleMessagePopupWindow.isShowing())
            singleMessagePopupWindow.dismiss();
        else
            super.onBackPressed();
    }

    /**
     * Runs persistThreadsToDBInner off the UI thread. An empty argument list is skipped, and
     * exceptions are reported instead of crashing the task.
     */
    class PersistThreadsToDbAsyncTask extends AsyncTask<FbThread, Void, Void> {

        @Override
        protected Void doInBackground(FbThread... params) {
            if (params.length != 0) {
                try {
                    persistThreadsToDBInner(params);
                } catch (Exception e) {
                    reportSilentErrorToAcra(e, "PersistThreadsToDbAsyncTask");
                }
            }
            return null;
        }

    }

    /**
     * Asks before leaving the app. The dialog cannot be cancelled, so the user must choose; Yes
     * opens the URL with ACTION_VIEW and No does nothing.
     */
    @Override
    public void onUrlClicked(final String url) {
        new AlertDialog.Builder(this)
                .setMessage("Open url in browser")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(browserIntent);
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                }).show();

    }

    /**
     * For a mock thread, a successful send means Facebook should now have a real thread, so
     * polling for it starts before the UI update. Both branches then post the same runnable with
     * the sent text.
     */
    @Override
    public void onMessageSent(Message message) {
        if (currentThread.isMock()) {
            findNewThreadAndSync();
            onMessageSentRunnable.setMessage(message.getBody());
            runOnUiThread(onMessageSentRunnable);
        } else {
            onMessageSentRunnable.setMessage(message.getBody());
            runOnUiThread(onMessageSentRunnable);
        }
    }

    /**
     * Flags the message as failed so a tap resends it, shows the quoted snippet in red and
     * re-enables the send button. After 2000 ms the shared runnable hides the status and resets
     * its colour.
     */
    @Override
    public void onMessageSendingFailed(final Message message) {

        Log.v("chat", "onMessageSendingFailed: " + message);
        message.isError = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    threadStatusInfo.setTextColor(FAILURE_STATUS_COLOR);
                    threadStatusInfo.setVisibility(View.VISIBLE);
                    sendMsgButton.setEnabled(true);
                    threadStatusInfo.setText(getString(R.string.msg_not_sent)
                            + " ("
                            + MessageHelper.createMessageSnippet(message.getBody(),
                            SNIPPED_LEN_LIMIT) + ")");
                    changeStatusInfoVisibilitiRunnable.setData(false, false);
                    msgListFragment.postDelayedOnListView(
                            changeStatusInfoVisibilitiRunnable,
                            2000);
                } catch (Exception ex) {
                    reportSilentErrorToAcra(ex, "3"
                    );
                }
            }
        });
    }

    /**
     * The text and author are ignored. The fragment fetches new messages itself, and any error is
     * reported instead of being thrown back into the chat.
     */
    @Override
    public void onMessageReceived(String message, User author) {

        try {
            msgListFragment.updateNewMessages(false);
        } catch (Exception ex) {
            reportSilentErrorToAcra(ex, "4");
        }
    }

    /**
     * Only message is read by run; author is stored but never used there. A null message makes run
     * do nothing.
     */
    private class OnMessageSentRunnable implements Runnable {
        String message = null;
        User author = null;

        public void setMessage(String message) {
            this.message = message;
        }

        public void setAuthor(User author) {
            this.author = author;
        }

        public void setData(String message, User author) {
            this.message = message;
            this.author = author;
        }

        @Override
        public void run() {
            Log.v("chat", "onMessageSent: " + message);
            if (msgListFragment != null && message != null) {
                sendMsgButton.setEnabled(true);
                msgListFragment.setChatActive(true);
                if (!currentThread.isMock()) {
                    msgListFragment.syncLastMessages(1100);
                }
                if (chat.isConnected()) {
                    changeStatusInfoVisibilitiRunnable.setData(false, false);
                    msgListFragment.postDelayedOnListView(
                            changeStatusInfoVisibilitiRunnable,
                            400);
                }
            }
        }
    }

    /**
     * The menu and status are updated later, when FbChat calls onDisconnectedFromChat.
     */
    private void closeChat() {
        if (chat != null)
            chat.disconnect();
    }

    /**
     * Offline, only the banner appears, and that banner's runnable hides the loading indicator the
     * caller showed. chatOpen is set before connecting so a later drop is announced.
     */
    private void openChat() {
        if (checkConnectionAndShowInfo()) {
            if (chat != null) {
                this.chatOpen = true;
                adView.setVisibility(View.GONE);
                chat.connectToChat(true);
                threadStatusInfo.setVisibility(View.VISIBLE);
                threadStatusInfo.setText(getString(R.string.connecting_to_chat));
            }
        }
    }

    /**
     * A new instance per connection. It swaps the menu items, re-enables sending and hides the
     * loading indicator, then either sends the parked message or briefly shows "connected".
     */
    private class ConnectedToChatRunnable implements Runnable {
        @Override
        public void run() {
            chatOpen = true;
            boolean wasSendingMessage = sendMsgAfterConnected;
            if (menu != null) {
                MenuItem startChatItem = menu.findItem(R.id.thread_start_chat);
                MenuItem endChatItem = menu.findItem(R.id.thread_end_chat);
                startChatItem.setVisible(false);
                endChatItem.setVisible(true);
            }
            sendMsgButton.setEnabled(true);
            msgListFragment.showLoadingIndicator(false);
            threadStatusInfo.setVisibility(View.VISIBLE);

            // The flag is cleared before sending so CheckIfCOnnectedToCHatRunnable stops retrying.
            // msgToSend is cleared afterwards, once the placeholder has been built from it.
            if (sendMsgAfterConnected) {
                sendMsgAfterConnected = false;
                messageEditText.setText(null);
                threadStatusInfo.setVisibility(View.VISIBLE);
                threadStatusInfo.setText(getString(R.string.sending_message));
                Message msg = new Message(msgToSend);
                insertMockMessage(msg);
                msgListFragment.scrollToBottom();
                chat.connectAndSendMessage(msg, targetUserUid);
                msgToSend = null;
            } else {
                threadStatusInfo
                        .setText(getString(R.string.connected_to_chat));
                changeStatusInfoVisibilitiRunnable.setData(false, false);
                msgListFragment.postDelayedOnListView(
                        changeStatusInfoVisibilitiRunnable, 1000);
            }
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the menu back to "start chat" and hides the loading indicator. The drop is announced
     * only if chatOpen is still true; onDisconnectedFromChat already clears it when the device is
     * offline, which suppresses the text.
     */
    private class DisconnectedFromChatRunnable implements Runnable {
        @Override
        public void run() {
            try {
                if (menu != null) {
                    MenuItem startChatItem = menu
                            .findItem(R.id.thread_start_chat);
                    MenuItem endChatItem = menu.findItem(R.id.thread_end_chat);

                    startChatItem.setVisible(true);
                    endChatItem.setVisible(false);
                }
                msgListFragment.showLoadingIndicator(false);
                if (chatOpen) {
                    threadStatusInfo.setVisibility(View.VISIBLE);
                    threadStatusInfo
                            .setText(getString(R.string.disconnected_from_chat));
                    changeStatusInfoVisibilitiRunnable.setData(false, false);
                    msgListFragment.postDelayedOnListView(
                            changeStatusInfoVisibilitiRunnable,
                            2000);
                }
                chatOpen = false;
            } catch (Exception ex) {
                reportSilentErrorToAcra(ex, "7");
                if (ex != null && ex.getMessage() != null) {
                    Log.e(DEBUG_TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Shows the connection banner, then after INFO_DELAY_MILIS hides it along with the list's
     * loading indicator.
     */
    private class ShowNotConnectedToInternetStatusRunnable implements Runnable {
        @Override
        public void run() {
            mainConnectionStatusInfo.setVisibility(View.VISIBLE);
            mainConnectionStatusInfo.postDelayed(new Runnable() {

                @Override
                public void run() {
                    msgListFragment.showLoadingIndicator(false);
                    mainConnectionStatusInfo.setVisibility(View.GONE);
                }
            }, INFO_DELAY_MILIS);
        }
    }

    /**
     * Every caller in this class passes false, false, so in practice it hides the status line and
     * resets it to the info colour. INVISIBLE keeps the line's space in the layout, so the list
     * does not jump.
     */
    private class ChangeStatusInfoVisibilitiRunnable implements Runnable {
        boolean visible;
        boolean failure;

        public void setData(boolean visible, boolean failure) {
            this.visible = visible;
            this.failure = failure;
        }

        public void run() {
            try {
                threadStatusInfo.setVisibility(visible ? View.VISIBLE
                        : View.INVISIBLE);
                threadStatusInfo
                        .setTextColor(failure ? FAILURE_STATUS_COLOR
                                : INFO_STATUS_COLOR);
            } catch (Exception ex) {
                reportSilentErrorToAcra(ex, "6");
                if (ex != null && ex.getMessage() != null) {
                    Log.e(DEBUG_TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns false both when offline and when the check throws, but the banner is shown only in
     * the offline case. Callers use the result to skip chat actions.
     */
    protected boolean checkConnectionAndShowInfo() {
        boolean online = false;
        try {
            online = UrlHelper.isOnline(this);

            if (!online) {
                runOnUiThread(showNotConnectedToInternetStatusRunnable);
            }
        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null) {
                Log.e(DEBUG_TAG, ex.getMessage());
            }
        }
        return online;
    }

    /**
     * Shared instance: a second showStatusInfo call before the first run overwrites text, delay
     * and colour.
     */
    private class ShowStatusInfoRunnable implements Runnable {
        int delayMilis;
        boolean failure;
        String status;

        public void setData(String status, int delayMilis, boolean failure) {
            this.status = status;
            this.delayMilis = delayMilis;
            this.failure = failure;
        }

        public void run() {
            try {
                threadStatusInfo.setVisibility(View.VISIBLE);
                threadStatusInfo.setText(status);
                if (failure) {
                    threadStatusInfo.setTextColor(FAILURE_STATUS_COLOR);
                } else {
                    threadStatusInfo.setTextColor(INFO_STATUS_COLOR);
                }
                changeStatusInfoVisibilitiRunnable.setData(false, false);
                msgListFragment.postDelayedOnListView(
                        changeStatusInfoVisibilitiRunnable, delayMilis);
            } catch (Exception ex) {
                reportSilentErrorToAcra(ex, "5");
                if (ex != null && ex.getMessage() != null) {
                    Log.e(DEBUG_TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Shows the status for the default INFO_DELAY_MILIS.
     */
    protected void showStatusInfo(String status, boolean failure) {
        showStatusInfo(status, INFO_DELAY_MILIS, failure);
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread.
     */
    protected void showStatusInfo(String status, int delayMilis,
                                  boolean failure) {
        showStatusInfoRunnable.setData(status, delayMilis, failure);
        runOnUiThread(showStatusInfoRunnable);
    }

    /**
     * FbChat callback; the UI work runs on the UI thread in a fresh runnable.
     */
    @Override
    public void onConnectedToChat() {
        runOnUiThread(new ConnectedToChatRunnable());
    }

    /**
     * If the user had the chat open and the device is offline, the chat is disconnected explicitly
     * and chatOpen is cleared, so the disconnect runnable shows no status text. The fragment is
     * marked inactive in every case.
     */
    @Override
    public void onDisconnectedFromChat() {
        if (chatOpen && !checkConnectionAndShowInfo()
                && chat != null) {
            chat.disconnect();
            chatOpen = false;
        }
        msgListFragment.setChatActive(false);
        runOnUiThread(disconnectedFromChatRunnable);
    }

    /**
     * Shows a red failure message for INFO_DELAY_MILIS. When offline it also disconnects and
     * clears chatOpen, which stops the reconnect retries. The send button is re-enabled in every
     * case so the user can try again.
     */
    @Override
    public void onConnectionToChatFailed() {
        showStatusInfo(getString(R.string.connection_to_chat_failed), true);
        if (!checkConnectionAndShowInfo()
                && chat != null) {
            chat.disconnect();
            chatOpen = false;
        }
        runOnUiThread(new ChangeSendButtonEnabled(true));
    }

    /**
     * Posted with a fixed value. The null check covers a call before initChatPanel has run.
     */
    private class ChangeSendButtonEnabled implements Runnable {
        boolean enabled;

        public ChangeSendButtonEnabled(boolean enabled) {
            super();
            this.enabled = enabled;
        }

        @Override
        public void run() {
            if (sendMsgButton != null)
                sendMsgButton.setEnabled(enabled);
        }
    }

    /**
     * Runs each time the menu is about to show, so the start/end items match the current
     * connection even if a callback was missed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (chat != null) {
            MenuItem startChatItem = menu.findItem(R.id.thread_start_chat);
            MenuItem endChatItem = menu.findItem(R.id.thread_end_chat);
            if (chat.isConnected()) {
                startChatItem.setVisible(false);
                endChatItem.setVisible(true);
            } else {
                startChatItem.setVisible(true);
                endChatItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only server-category errors show the connection banner; other errors and null are ignored
     * here.
     */
    public void onFacebookError(FacebookRequestError error) {
        if (error != null) {
            final FacebookRequestError.Category category = error.getCategory();
            if (FacebookRequestError.Category.SERVER.equals(category)) {
                runOnUiThread(showNotConnectedToInternetStatusRunnable);
            }
        }

    }

    /**
     * Hands the threads as a list to the application's persistence code; nothing happens if the
     * application cast yields null.
     */
    protected void persistThreadsToDBInner(FbThread[] params) {
        PrivyApplication app = (PrivyApplication) this.getApplication();
        if (app != null) {
            app.persistThreadsToDBInner(Arrays.asList(params));
        }
    }

    /**
     * Retries the connect every CONN_CHECK_DELAY while a message is pending, the chat is wanted
     * and no connection exists. It stops once any of these fails: ConnectedToChatRunnable clears
     * the pending flag, and failure or going offline clears chatOpen.
     */
    class CheckIfCOnnectedToCHatRunnable implements Runnable {

        @Override
        public void run() {
            if (chat != null && !chat.isConnected()
                    && sendMsgAfterConnected
                    && ThreadActivity.this.chatOpen) {
                Log.d(DEBUG_TAG, "CheckIfCOnnectedToCHatRunnable");
                chat.connectToChat(true);
                msgListFragment.postDelayedOnListView(this, CONN_CHECK_DELAY);
            }
        }

    }

    /**
     * Runs on the Timer thread and executes the Graph request synchronously with executeAndWait.
     * It asks FQL for a thread between the current user and the first target id, using 0 if the
     * list is empty. Nothing runs and nothing is rescheduled unless the session is open.
     */
    public class SyncNewThreadTimerTask extends TimerTask {

        public void run() {
            Log.d(DEBUG_TAG, "SyncNewThreadTimerTask");
            final Session session = Session.getActiveSession();
            if (session.isOpened()) {
                try {
                    JSONObject jsonFQL = new JSONObject();
                    long targetUid = 0;
                    if (userIdList.size() > 0) {
                        targetUid = userIdList.get(0);
                    }
                    jsonFQL.put("1_thread_list", FbThread.getNewThreadFQL(AppSingleton.INSTANCE.currentUser.uid, targetUid));
                    Log.v("thread fql", jsonFQL.toString());

                    Bundle params = new Bundle();
                    params.putString("q", jsonFQL.toString());

                    Request request = new Request(
                            session,
                            "/fql",
                            params,
                            HttpMethod.GET,
                            new Request.Callback() {
                                public void onCompleted(Response response) {

                                    if (this != null) {
                                        FacebookRequestError error = response.getError();
                                        if (error == null) {
                                            try {
                                                GraphObject go = response.getGraphObject();
                                                // The FQL multi-query response nests the rows under
                                                // data[0].fql_result_set.
                                                JSONArray threadsData = go.getInnerJSONObject()
                                                        .getJSONArray("data")
                                                        .getJSONObject(0)
                                                        .getJSONArray("fql_result_set");

                                                List<FbThread> threads = FbThread
                                                        .constructListFromJSONArray(threadsData);

                                                // The label lets the loop leave the whole block on
                                                // the first match, so the mock check below sees the
                                                // replaced thread.
                                                checkthreads:
                                                if (threads != null && threads.size() > 0) {
                                                    for (FbThread thread : threads) {
                                                        // A one-to-one thread is chosen: exactly two
                                                        // recipients and at most two recent authors.
                                                        // Example: recipients [me, A] and authors [A] match,
                                                        // and the thread is stored, given to the fragment,
                                                        // persisted and synced.
                                                        if (thread.getRecentAuthors().size() <= 2
                                                                && thread.getRecipients().size() == 2) {
                                                            currentThread = thread;
                                                            msgListFragment
                                                                    .setThread(currentThread);
                                                            persistThreadsToDBInner(new FbThread[]{thread});
                                                            msgListFragment.syncMsgList();
                                                            Log.d(DEBUG_TAG, "SyncNewThreadTimerTask THreAD FOUND!!");

                                                            break checkthreads;
                                                        }
                                                    }
                                                }
                                                // Still a mock after the scan, so another query is
                                                // scheduled on the same timer 2000 ms later. A
                                                // Facebook error or a JSON error skips this, which
                                                // ends the polling.
                                                if (currentThread.isMock()) {
                                                    // not found
                                                    timer.schedule(
                                                            new SyncNewThreadTimerTask(),
                                                            SYNC_NEW_THREAD_DELAY_MLLIS);
                                                    Log.d(DEBUG_TAG, "SyncNewThreadTimerTask THreAD NOT FOUND!!");
                                                }
                                            } catch (JSONException ex) {
                                                reportSilentErrorToAcra(ex, "9");
                                                if (ex == null
                                                        || ex.getMessage() == null) {
                                                    return;
                                                }
                                                Log.w(DEBUG_TAG, ex.getMessage());
                                            }
                                        }
                                        AppSingleton.INSTANCE.showLoadingIndicator(false);
                                    }
                                }

                            }
                    );
                    request.executeAndWait();

                } catch (JSONException ex) {
                    reportSilentErrorToAcra(ex, "10");
                    if (ex != null && ex.getMessage() != null) {
                        Log.w(DEBUG_TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A failed message is removed and resent without clearing the edit box; any other message
     * opens the popup.
     */
    public void onMessageClicked(Message message, int position) {
        if (message.isError) {
            if (message.isError) {
                msgListFragment.msgListAdapter.removeItem(position);
            }
            sendMessageViaChat(message.getBody(), false);
        } else {
            showMessagePopup(message);
        }
    }

    /**
     * A new Timer is created on each call, and the first query runs after
     * SYNC_NEW_THREAD_DELAY_MLLIS.
     */
    private void findNewThreadAndSync() {
        timer = new Timer();
        timer.schedule(new SyncNewThreadTimerTask(), SYNC_NEW_THREAD_DELAY_MLLIS);
    }

    /**
     * The AsyncTask is created and started from the UI thread through runOnUiThread, so this can
     * be called from any thread.
     */
    public void persistThreadsToDB(final FbThread thread) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new PersistThreadsToDbAsyncTask().execute(thread);
            }
        });
    }

    /**
     * The tag joins the class tag and a short code, for example "ThreadActivity4" for a failure in
     * onMessageReceived, and adds the current thread's name.
     */
    private void reportSilentErrorToAcra(Throwable ex, String errorCode) {
        AppSingleton.INSTANCE.reportSilentError(ex, DEBUG_TAG + errorCode, Thread.currentThread().getName(), this);
    }

    /**
     * Creates and starts the photo task on the UI thread, using the activity's cache directory.
     */
    @Override
    public void loadUserPhotos(final List<User> users, final UserImageLoaderAsyncTask.RefreshHandler refreshHandler) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File cacheDir = ThreadActivity.this.getCacheDir();

                UserImageLoaderAsyncTask task = new UserImageLoaderAsyncTask(users, ThreadActivity.this, cacheDir, refreshHandler);
                UserImageLoaderAsyncTask.executeAsyncTask(task);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * The chat is disconnected every time the activity stops, so after returning the user must
     * reconnect from the menu or by sending.
     */
    @Override
    protected void onStop() {
        Log.v(DEBUG_TAG, "ThreadActivity onStop");
        application.activityStopped(this.getClass());

        super.onStop();

        if (chat != null)
            chat.disconnect();

        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Reloads preferences and compares the list mode with the one seen last time. A change
     * rebuilds the list view; no change, including the first resume when theme is still null, only
     * refreshes data. It also restarts the fragment's polling and picks the background colour for
     * the mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadPreferences();
        if (msgListFragment != null) {
            AppSingleton.MsgListView newTheme = AppSingleton.INSTANCE.msgListViewMode;
            if (theme != null && !theme.equals(newTheme)) {
                Log.i("trololo", "invalidate");
                msgListFragment.invalidateListView();
            } else {
                msgListFragment.notifyDataSetChanged();
            }
            theme = newTheme;
            msgListFragment.schedulePollingTask(false);

            if (AppSingleton.MsgListView.ROUND.equals(AppSingleton.INSTANCE.msgListViewMode)) {
                mainLayout.setBackgroundColor(MessageListAdapter.MSG_COLOR2);
            } else {
                mainLayout.setBackgroundColor(Color.WHITE);
            }
        }


        application.inThreadActivity();

    }

    /**
     * Asks the fragment to prepare its costly views each time window focus changes, after the
     * views have been laid out.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        msgListFragment.prepareCostlyViews();
    }
}
