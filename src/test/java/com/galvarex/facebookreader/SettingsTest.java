/*
 * Checks that message settings reach the thread screen. The list mode picked in the settings
 * screen changes which row view the adapter builds once the thread screen pauses and resumes.
 * Turning off emoticons and storage leaves bodies as plain text and the message table empty.
 * Threads are opened through ThreadActivityTest's helpers against the FacebookStandIn, and lastRow
 * inflates the newest message's row fresh from the adapter.
 */
package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.facebookreader.view.MessageListItem;
import com.galvarex.facebookreader.view.MessageListItemRound;
import com.galvarex.facebookreader.view.SimpleMessageListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTestSupport {

	private static View lastRow(MessageListFragment fragment) {
		ListView list = fragment.getListView();
		int last = fragment.msgListAdapter.getCount() - 1;
		// The view type is asked for first, in the order a ListView calls the adapter before
		// getView.
		fragment.msgListAdapter.getItemViewType(last);
		return fragment.msgListAdapter.getView(last, null, list);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theListModeChosenInSettingsAppliesWhenTheThreadResumes() throws Exception {
		ActivityController<ThreadActivity> controller = ThreadActivityTest.openThreadController(2001);
		ThreadActivity thread = controller.get();
		final MessageListFragment fragment = ThreadActivityTest.fragment(thread);
		// Waits for the first load until it has filled a full fetch page.
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT);
		assertTrue(lastRow(fragment) instanceof MessageListItemRound);

		shadowOf(thread).clickMenuItem(R.id.thread_settings);
		Intent intent = shadowOf(thread).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		ListPreference mode = (ListPreference) settings.findPreference("message_list_view");
		// "1" is the stored default, and it gives round rows.
		assertEquals("1", mode.getValue());

		mode.setValue("2");
		// The thread screen is paused and resumed after each change, since the new mode is
		// expected to apply on resume.
		controller.pause().resume();
		View photoRow = lastRow(fragment);
		assertTrue(photoRow instanceof MessageListItem);
		assertEquals(View.VISIBLE, photoRow.findViewById(R.id.msgItemImage).getVisibility());

		mode.setValue("3");
		controller.pause().resume();
		View nameRow = lastRow(fragment);
		assertTrue(nameRow instanceof SimpleMessageListItem);
		// Mode "3" shows the author by name, and the last message of thread 2001 is expected to be
		// the signed-in user's.
		assertEquals("Olivia Rowe", ((TextView) nameRow.findViewById(R.id.msgItemName)).getText().toString());
	}

	@Test
	public void emoticonsAndStorageFollowTheirSettings() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("emoticons_enabled", false).putBoolean("store_msgs_in_db", false).commit();
		final MessageListFragment fragment = ThreadActivityTest.openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		TextView body = (TextView) lastRow(fragment).findViewById(R.id.msgItemBody);
		assertEquals("See you tomorrow :)", body.getText().toString());
		assertEquals(0, ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class).length);
		// The sleep and one looper slice give any background save time to happen, so an empty
		// table means nothing was stored.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(0, ThreadActivityTest.count("SELECT count(*) FROM msg"));
	}
}
