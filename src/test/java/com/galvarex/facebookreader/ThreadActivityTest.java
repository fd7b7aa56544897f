package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.view.ClickableUrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest extends StandInTestSupport {

	/** Signs in, starts the main screen and taps the row of the given thread. */
	static ThreadActivity openThread(long threadId) throws Exception {
		return openThreadController(threadId).get();
	}

	static ActivityController<ThreadActivity> openThreadController(long threadId) throws Exception {
		signIn("TOKEN-1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.threadList);
		// All four threads of the signed-in user must be in the list before the loop below
		// searches it, else the wanted row may not be loaded yet.
		waitFor(() -> list.getAdapter().getCount() == 4);
		int position = 0;
		// There is no bound on this search, so the id must be one of the four loaded threads.
		while (list.getAdapter().getItemId(position) != threadId) {
			position++;
		}
		// Robolectric does not launch the started activity by itself, so the intent is taken from
		// the shadow and built into a ThreadActivity here.
		list.performItemClick(null, position, threadId);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ThreadActivity.class, intent).setup();
	}

	static MessageListFragment fragment(ThreadActivity activity) {
		return (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.msgList);
	}

	/** Opens the thread and waits for its first page. */
	static MessageListFragment openThreadAndLoad(long threadId, final int count) throws Exception {
		final MessageListFragment fragment = fragment(openThread(threadId));
		waitFor(() -> fragment.msgListAdapter.getCount() == count);
		return fragment;
	}

	/**
	 * A fresh RoboMenu is created and prepared on each call, so item visibility reflects state at
	 * that moment, such as which apps are installed.
	 */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The first row whose body matches wins, and a body that is not shown fails the test.
	 */
	static int position(MessageListFragment fragment, String body) {
		for (int i = 0; i < fragment.msgListAdapter.getCount(); i++) {
			if (body.equals(((Message) fragment.msgListAdapter.getItem(i)).getBody())) {
				return i;
			}
		}
		throw new AssertionError("no message " + body);
	}

	/**
	 * The query must return a row; it reads the first column as a long, so a plain column such as
	 * unseen works as well as count(*).
	 */
	static long count(String sql) {
		Cursor cursor = AppSingleton.INSTANCE.getReadableDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	@Test
	public void opensTheFirstPageOfTheTappedThreadAndStoresIt() throws Exception {
		ThreadActivity activity = openThread(2001);
		final MessageListFragment fragment = fragment(activity);
		// Only the newest page is shown. MSG_FETCH_LIMIT is 30 here, as
		// moreThanAPageOfNewMessagesIsShownWhole shows by expecting "New 31" after LIMIT + 1
		// sends.
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT);
		assertEquals("Anna Berg", activity.getActionBar().getTitle());
		assertEquals("Message 11 from Anna", ((Message) fragment.msgListAdapter.getItem(0)).getBody());
		assertEquals("See you tomorrow :)", fragment.msgListAdapter.getLastMessage(false).getBody());
		// The thread is marked seen by the time the first page is listed, so this is checked
		// without waiting.
		assertEquals(0, count("SELECT unseen FROM thread WHERE thread_id = 2001"));
		// Storing the page in the msg table finishes on its own schedule, hence the wait.
		waitFor(() -> count("SELECT count(*) FROM msg WHERE thread_id = 2001") == MessageListFragment.MSG_FETCH_LIMIT);
		waitFor(() -> activity.findViewById(R.id.threadLoadingIndicatorBar).getVisibility() != View.VISIBLE);
	}

	@Test
	public void reopeningShowsTheStoredPageThenFetchesWhatCameSince() throws Exception {
		openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		waitFor(() -> count("SELECT count(*) FROM msg WHERE thread_id = 2001") == MessageListFragment.MSG_FETCH_LIMIT);
		standIn.store.chat(1002, 1001, "One more thing");
		// A fresh intent with the thread id opens the thread directly, without going through the
		// main screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("THEAD_ID_EXTRA", 2001L);
		final MessageListFragment fragment = fragment(Robolectric.buildActivity(ThreadActivity.class, intent).setup().get());
		// Read right after setup, before any download can finish, so the first row must come from
		// the database.
		assertTrue(((Message) fragment.msgListAdapter.getItem(0)).isInDB());
		// Then only what arrived since is fetched and appended, giving 30 + 1 rows, with the new
		// message last.
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT + 1);
		assertEquals("One more thing", fragment.msgListAdapter.getLastMessage(false).getBody());
	}

	@Test
	public void loadsTheOlderPageWhenScrolledToTheTop() throws Exception {
		final MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		Thread.sleep(1100);
		// A first visible position of 0 means the top is reached; the older page adds the
		// remaining 10 messages of thread 2001, giving 40 rows that start at its oldest message.
		fragment.onScroll(fragment.getListView(), 0, 5, fragment.msgListAdapter.getCount());
		waitFor(() -> fragment.msgListAdapter.getCount() == 40);
		assertEquals("Message 1 from Anna", ((Message) fragment.msgListAdapter.getItem(0)).getBody());
	}

	@Test
	public void anOlderPageDownloadLeavesTheListFreeForPolling() throws Exception {
		final MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		Thread.sleep(1100);
		// This thread takes the fragment's lock the way a poll on the main thread would; it must
		// get the lock while the older-page download is still pending.
		Thread poll = new Thread(() -> {
			synchronized (fragment) {
				// what a synchronized poll on the main thread waits for
			}
		});
		synchronized (standIn.store) {
			fragment.onScroll(fragment.getListView(), 0, 5, fragment.msgListAdapter.getCount());
			Thread.sleep(1000);
			poll.start();
			poll.join(2000);
		}
		assertFalse(poll.isAlive());
		waitFor(() -> fragment.msgListAdapter.getCount() == 40);
	}

	@Test
	public void moreThanAPageOfNewMessagesIsShownWhole() throws Exception {
		final MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		for (int i = 1; i <= MessageListFragment.MSG_FETCH_LIMIT + 1; i++) {
			standIn.store.chat(1002, 1001, "New " + i);
		}
		// 31 messages arrive while the list shows 30, so all of them must be appended, not only
		// one page: 30 + 31 = 61 rows.
		fragment.updateNewMessages(true);
		waitFor(() -> "New 31".equals(fragment.msgListAdapter.getLastMessage(false).getBody()));
		assertEquals(2 * MessageListFragment.MSG_FETCH_LIMIT + 1, fragment.msgListAdapter.getCount());
	}

	@Test
	public void aClosedSessionOrAFailedGapSyncBlocksNoLaterUpdate() throws Exception {
		final MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		Message first = fragment.msgListAdapter.getFirstMessage(false);
		Message last = fragment.msgListAdapter.getLastMessage(false);
		standIn.store.tokens.remove("TOKEN-1001");
		fragment.synchronizeDatabase(first, last);
		waitFor(() -> !fragment.blockOldUpdate);

		// With the session closed, both update paths must return at once without leaving either
		// block flag set, so the flags are checked without waiting.
		Session.getActiveSession().close();
		fragment.synchronizeMsgList(last, true, true);
		fragment.updateMsgListWithNew(last.getCreatedTime(), last.getMessageId(), false, false, false);
		assertFalse(fragment.blockOldUpdate);
		// blockNewUpdate is private, so it is read by reflection.
		assertFalse((Boolean) ReflectionHelpers.getField(fragment, "blockNewUpdate"));
	}

	@Test
	public void tapShowsThePopupAndItsLinkAsksToOpenTheBrowser() throws Exception {
		MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		ThreadActivity activity = (ThreadActivity) fragment.getActivity();
		String body = "Look at https://example.com/page :)";
		fragment.onListItemClick(fragment.getListView(), null, position(fragment, body), 0);
		assertTrue(activity.singleMessagePopupWindow.isShowing());
		TextView text = (TextView) activity.singleMessagePopupWindow.getContentView().findViewById(R.id.msgItemText);
		assertEquals(body, text.getText().toString());
		// The body must carry exactly one link span.
		ClickableUrlSpan[] links = ((Spanned) text.getText()).getSpans(0, body.length(), ClickableUrlSpan.class);
		assertEquals(1, links.length);

		links[0].onClick(text);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Open url in browser", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so that work posted by the dialog click runs before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/page", browser.getDataString());

		// Back closes the popup first and leaves the activity running.
		activity.onBackPressed();
		assertFalse(activity.singleMessagePopupWindow.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aStickerIsDownloadedOnceAndShownInThePopup() throws Exception {
		// Thread 2003 has two messages; the second one carries a sticker.
		MessageListFragment fragment = openThreadAndLoad(2003, 2);
		ThreadActivity activity = (ThreadActivity) fragment.getActivity();
		fragment.onListItemClick(fragment.getListView(), null, 1, 0);
		// The popup shows the sticker image only once its bitmap is in the shared cache.
		waitFor(() -> AppSingleton.INSTANCE.bitmapMap.containsKey("sticker369239263222822"));
		View sticker = activity.singleMessagePopupWindow.getContentView().findViewById(R.id.attachmentImage);
		waitFor(() -> sticker.getVisibility() == View.VISIBLE);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("THEAD_ID_EXTRA", 2003L);
		final MessageListFragment again = fragment(Robolectric.buildActivity(ThreadActivity.class, intent).setup().get());
		waitFor(() -> again.msgListAdapter.getCount() == 2);
		Message message = (Message) again.msgListAdapter.getItem(1);
		// The reopened message must hold the very cached bitmap instance, so the sticker is not
		// downloaded a second time.
		assertSame(AppSingleton.INSTANCE.bitmapMap.get("sticker369239263222822"), message.getAttachment().get(0).getBitmap());
	}

	@Test
	public void longPressCopiesTheBody() throws Exception {
		MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		final int position = position(fragment, "See you tomorrow :)");
		// getMenuInfo is overridden to point at the message row, as a long press would, since the
		// copy action reads its position from there.
		RoboMenuItem copy = new RoboMenuItem(R.id.thread_context_copy) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
		fragment.getActivity().onContextItemSelected(copy);
		ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("See you tomorrow :)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void offlineOrAServerErrorShowsTheBannerAndNothingIsSent() throws Exception {
		MessageListFragment fragment = openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		ThreadActivity activity = (ThreadActivity) fragment.getActivity();
		final View banner = activity.findViewById(R.id.threadConnectionStatusInfo);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		((EditText) activity.findViewById(R.id.messageEditText)).setText("Hello");
		activity.findViewById(R.id.sendMessageButton).performClick();
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// While offline the typed message is not added to the list.
		assertEquals(MessageListFragment.MSG_FETCH_LIMIT, fragment.msgListAdapter.getCount());
		// The banner hides again by itself, and it must be gone before the server error is raised.
		waitFor(() -> banner.getVisibility() == View.GONE);

		// A server-side error reported to the activity shows the same banner.
		activity.onFacebookError(new FacebookRequestError(2, "FacebookApiException", "Service temporarily unavailable"));
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
	}

	@Test
	public void openInFacebookAndAdsFollowTheInstalledApps() throws Exception {
		ThreadActivity activity = openThread(2001);
		PrivyApplication application = (PrivyApplication) activity.getApplication();
		// With neither package installed the item is hidden and ads are shown.
		assertFalse(menu(activity).findItem(R.id.thread_goToFb).isVisible());
		assertTrue(application.showAds());

		for (String app : new String[] { "com.facebook.katana", "com.galvarex.lockforfacebook" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		assertTrue(menu(activity).findItem(R.id.thread_goToFb).isVisible());
		assertFalse(application.showAds());
		shadowOf(activity).clickMenuItem(R.id.thread_goToFb);
		// The link carries 1002, the other participant of thread 2001, not the thread id.
		assertEquals("fb://messaging/1002", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
