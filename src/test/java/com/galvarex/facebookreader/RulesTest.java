/*
 * Tests the rules beneath the screens directly on the app's classes, without the FacebookStandIn.
 * It covers GIF decoding, link and emoticon spans, cutting message lists at an id, the message
 * adapter's duplicate and stub handling, image download, paged database reads, thread list
 * merging, user naming, the list-mode setting and one-time error reports. The helpers build
 * messages in thread 7 by author 5, and threads with empty recipient lists and the snippet "s"
 * plus the id. Each test sets the AppSingleton state it relies on, since that singleton outlives a
 * test.
 */
package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.DatabaseHelper;
import com.galvarex.facebookreader.util.EmoticonsHelper;
import com.galvarex.facebookreader.util.GifDecoder;
import com.galvarex.facebookreader.util.ImageDownloaderAndSaver;
import com.galvarex.facebookreader.util.UserImageLoaderAsyncTask;
import com.galvarex.facebookreader.view.ClickableUrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that the screens rest on, through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static Message message(String id, long seconds, String body) {
		Message message = new Message();
		message.setMessageId(id);
		// Seconds become a millisecond Date, so message("7_3", 3, ...) is created three seconds
		// after the epoch.
		message.setCreatedTime(new Date(seconds * 1000L));
		message.setBody(body);
		message.setThreadId(7);
		message.setAutorId(5);
		return message;
	}

	private static List<String> ids(List<Message> messages) {
		List<String> ids = new ArrayList<String>();
		for (Message message : messages) {
			ids.add(message.getMessageId());
		}
		return ids;
	}

	private static FbThread thread(long id, long updated) {
		FbThread thread = new FbThread();
		thread.setThreadId(id);
		thread.setUpdatedTime(new Date(updated));
		thread.setRecipients(new ArrayList<Long>());
		thread.setRecentAuthors(new ArrayList<Long>());
		thread.setSnippet("s" + id);
		return thread;
	}

	@Test
	public void theLoadingGifDecodesToItsFramesDelaysAndLoopCount() {
		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.loading_bar)));
		assertEquals(3, decoder.getFrameCount());
		assertEquals(0, decoder.getLoopCount());
		for (int frame = 0; frame < 3; frame++) {
			assertEquals(100, decoder.getDelay(frame));
			for (int x = 0; x < 12; x++) {
				// x / 4 splits the twelve columns into three groups of four, and each frame shows
				// the first colour in one group only. For example, frame 1 expects it at x 4 to 7
				// and the second colour everywhere else.
				int expected = x / 4 == frame ? 0xFF3B5998 : 0xFFDCDCDC;
				assertEquals("frame " + frame + " x " + x, expected, decoder.getFrame(frame).getPixel(x, 3));
			}
		}
		// A bare header with nothing after it must be reported as a format error rather than
		// decoded.
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new java.io.ByteArrayInputStream("GIF89a".getBytes())));
	}

	@Test
	public void linksCarryTheHandlerAndTheLongestEmoticonWinsOutsideThem() {
		final List<String> clicked = new ArrayList<String>();
		Spannable text = EmoticonsHelper.getSmiledText(RuntimeEnvironment.getApplication(), "see example.com/8) now >:( :)",
				url -> clicked.add(url));
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		// The link covers "example.com/8", from index 4 to 17; the ")" after it is left out of the
		// link.
		assertEquals("see ".length(), text.getSpanStart(links[0]));
		assertEquals("see example.com/8".length(), text.getSpanEnd(links[0]));
		((ClickableUrlSpan) links[0]).onClick(null);
		assertEquals(Arrays.asList("http://example.com/8"), clicked);

		ImageSpan[] smiles = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, smiles.length);
		List<Integer> starts = new ArrayList<Integer>();
		for (ImageSpan smile : smiles) {
			starts.add(text.getSpanStart(smile));
		}
		Collections.sort(starts);
		// ">:(" starts at 23 and wins over the ":(" inside it at 24, and ":)" starts at 27; the
		// "8)" inside the link gets no image.
		assertEquals(Arrays.asList(23, 27), starts);
	}

	@Test
	public void olderAndNewerMessagesAreCutAtTheBoundaryId() {
		MessageListFragment fragment = new MessageListFragment();
		// As text, "7_99" sorts after "7_100", so the expected results below follow numeric order,
		// not text order.
		List<Message> older = new ArrayList<Message>(Arrays.asList(message("7_99", 1, ""), message("7_100", 2, ""), message("7_101", 3, "")));
		List<Message> newer = new ArrayList<Message>(older);
		List<Message> all = new ArrayList<Message>(older);
		fragment.removeOlderMessages(older, "7_100");
		fragment.removeNewerMessages(newer, "7_100");
		// A boundary with more digits than a long can hold must leave the list whole.
		fragment.removeNewerMessages(all, "9999999999999999999999999999999");
		assertEquals(Arrays.asList("7_101"), ids(older));
		assertEquals(Arrays.asList("7_99"), ids(newer));
		assertEquals(3, all.size());
	}

	@Test
	public void theAdapterDropsRepeatedIdsAndANewMessageReplacesTheStubWithItsBody() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.galvarex.facebookreader.model.User me = new com.galvarex.facebookreader.model.User();
		me.uid = 1;
		AppSingleton.INSTANCE.setCurrentUser(me);
		MessageListAdapter adapter = new MessageListAdapter(activity);
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(message("7_1", 1, "a"), message("7_2", 2, "b"))), false);
		// The second batch repeats "7_2", so only "7_3" is added and the count is three.
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(message("7_2", 2, "b"), message("7_3", 3, "hi"))), false);
		assertEquals(3, adapter.getCount());

		Message stub = new Message("hi again");
		adapter.insertNewMessageStump(stub);
		// Idling runs anything the stub insert posted to the main looper before the last message
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(stub, adapter.getLastMessage(true));
		Message sent = message("7_4", 4, "hi again");
		// The real message with the same body replaces the stub instead of being added next to it,
		// so the count is four, not five.
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(sent)), false);
		assertEquals(4, adapter.getCount());
		assertSame(sent, adapter.getLastMessage(true));
		// Item ids are the numbers after the underscore of each message id.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), Arrays.asList(adapter.getItemId(0), adapter.getItemId(1), adapter.getItemId(2), adapter.getItemId(3)));
	}

	@Test
	public void aStubFromAnotherThreadOrAfterAClearIsReplacedAndARemovalIsShown() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		User me = new User();
		me.uid = 1;
		AppSingleton.INSTANCE.setCurrentUser(me);
		final MessageListAdapter adapter = new MessageListAdapter(activity);
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(message("7_1", 1, "a"), message("7_2", 2, "b"))), false);
		adapter.insertNewMessageStump(new Message("gone"));
		// The clear drops the "gone" stub, and the later "again" stub is replaced by "7_3",
		// leaving one item.
		adapter.clearList();
		adapter.insertNewMessageStump(new Message("again"));
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(message("7_3", 3, "again"))), false);
		assertEquals(1, adapter.getCount());
		assertEquals("7_3", adapter.getLastMessage(true).getMessageId());

		adapter.clearList();
		// The stub is inserted from a worker thread and the looper is idled, yet the real message
		// still finds the stub and replaces it.
		Thread sender = new Thread(() -> adapter.insertNewMessageStump(new Message("first")));
		sender.start();
		sender.join();
		shadowOf(Looper.getMainLooper()).idle();
		adapter.appendInEnd(new ArrayList<Message>(Arrays.asList(message("7_4", 4, "first"))), false);
		assertEquals(1, adapter.getCount());

		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// removeItem must empty the list and notify observers exactly once.
		adapter.removeItem(0);
		assertEquals(0, adapter.getCount());
		assertEquals(1, changes[0]);
	}

	@Test
	public void aCutDownloadLeavesNoCacheFileAndTheLastPictureStillRefreshes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = context.getCacheDir();
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread cut = new Thread(() -> {
				try (Socket socket = server.accept()) {
					// The header promises a chunk of 0x400 bytes, but only ten are sent before the
					// socket closes, so the download fails partway.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes());
				} catch (IOException e) {
					// the test fails on the file
				}
			});
			cut.start();
			assertNull(ImageDownloaderAndSaver.downloadAndSaveImage("http://localhost:" + server.getLocalPort() + "/p.png", "cut", dir, context));
			cut.join();
		}
		// The failed download must not leave a partial file under its cache name.
		assertFalse(new File(dir, "privy_chat_cut").exists());

		User cached = new User();
		cached.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		User first = new User();
		first.uid = 2;
		User last = new User();
		last.uid = 3;
		final int[] refreshes = { 0 };
		// Of the three users, one already has a bitmap, and two refresh calls are expected.
		UserImageLoaderAsyncTask task = new UserImageLoaderAsyncTask(Arrays.asList(cached, first, last), context, dir, () -> refreshes[0]++);
		UserImageLoaderAsyncTask.executeAsyncTask(task);
		// get() blocks until the task is done, so the count is final when it is checked.
		task.get();
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void theDatabaseGivesTheNewestPageOlderThanAStampOldestFirst() {
		((PrivyApplication) RuntimeEnvironment.getApplication()).initDatabase();
		List<Message> messages = new ArrayList<Message>();
		for (int i = 1; i <= 5; i++) {
			messages.add(message("7_" + i, i * 10, "m" + i));
		}
		DatabaseHelper.persistMsgsToDb(messages, RuntimeEnvironment.getApplication());
		// The times are 10 to 50. Below stamp 35 only 10, 20 and 30 qualify; with Long.MAX_VALUE
		// the newest three, 30 to 50, come back oldest first.
		assertEquals(Arrays.asList("7_1", "7_2", "7_3"), ids(DatabaseHelper.loadMsgsFromDb(7L, 3, 35)));
		assertEquals(Arrays.asList("7_3", "7_4", "7_5"), ids(DatabaseHelper.loadMsgsFromDb(7L, 3, Long.MAX_VALUE)));
		assertTrue(DatabaseHelper.loadMsgsFromDb(8L, 3, Long.MAX_VALUE).isEmpty());
	}

	@Test
	public void updatedThreadsComeFirstAndDeadOnesAreDropped() {
		AppSingleton.INSTANCE.currentUser = null;
		FbThread a = thread(1, 100);
		FbThread b = thread(2, 200);
		FbThread c = thread(3, 300);
		b.setUnseen(true);
		AppSingleton.INSTANCE.setThreadList(Arrays.asList(a, b, c));
		FbThread newB = thread(2, 200);
		PrivyApplication application = (PrivyApplication) RuntimeEnvironment.getApplication();
		application.updateThreadList(new ArrayList<FbThread>(Arrays.asList(newB)), new HashSet<Long>(Arrays.asList(1L, 2L)));
		// Thread 3 is not in the live set {1, 2} and is dropped, and the updated thread 2 comes
		// first.
		assertEquals(Arrays.asList(newB, a), AppSingleton.INSTANCE.getThreadList());
		// newB was built seen and has the same updated time as b, yet it ends unseen, so b's flag
		// carries over.
		assertTrue(newB.isUnseen());

		FbThread laterB = thread(2, 250);
		// A null live set drops nothing, and laterB, with a later time, keeps its own seen flag.
		application.updateThreadList(new ArrayList<FbThread>(Arrays.asList(laterB)), null);
		assertEquals(Arrays.asList(laterB, a), AppSingleton.INSTANCE.getThreadList());
		assertFalse(laterB.isUnseen());
	}

	@Test
	public void aThreadNamesAnUnknownUserByWord() {
		com.galvarex.facebookreader.model.User me = new com.galvarex.facebookreader.model.User();
		me.uid = 1;
		AppSingleton.INSTANCE.setCurrentUser(me);
		FbThread thread = thread(9, 0);
		thread.setRecipients(Arrays.asList(1L, 424242L));
		thread.setRecentAuthors(Arrays.asList(424242L));
		thread.initHelperFields(RuntimeEnvironment.getApplication());
		// 424242 is not a known user, so the thread names that recipient with fixed words.
		assertEquals("unknown user", thread.getUserListString());
	}

	@Test
	public void theListModeMapsToItsSettingValue() {
		for (AppSingleton.MsgListView mode : AppSingleton.MsgListView.values()) {
			assertSame(mode, AppSingleton.MsgListView.getFromSharedPrefValStr(mode.getSharedPreferenceValue()));
		}
		assertEquals("3", AppSingleton.MsgListView.USER_NAME.getSharedPreferenceValue());
		// A missing or unmatched setting value falls back to ROUND.
		assertSame(AppSingleton.MsgListView.ROUND, AppSingleton.MsgListView.getFromSharedPrefValStr(null));
		assertSame(AppSingleton.MsgListView.ROUND, AppSingleton.MsgListView.getFromSharedPrefValStr("9"));
	}

	@Test
	public void anErrorCodeIsReportedOnce() {
		// The set is cleared first because the singleton keeps it between tests.
		AppSingleton.INSTANCE.reportedErrosSet.clear();
		for (int i = 0; i < 2; i++) {
			AppSingleton.INSTANCE.reportSilentError(new IllegalStateException("x"), "RulesTest1", "main", RuntimeEnvironment.getApplication());
		}
		int sent = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			sent += item.msg.contains("IllegalStateException") ? 1 : 0;
		}
		// Two reports of the same exception must reach the tracker log only once.
		assertEquals(1, sent);
	}
}
