package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.galvarex.facebookreader.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest extends StandInTestSupport {

	/** Signs in, starts the main screen and taps the row of the given thread. */
	static ThreadActivity openThread(long threadId) throws Exception {
		signIn("TOKEN-1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.threadList);
		waitFor(() -> list.getAdapter().getCount() == 4);
		int position = 0;
		while (list.getAdapter().getItemId(position) != threadId) {
			position++;
		}
		list.performItemClick(null, position, threadId);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
	}

	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void opensTheFirstPageOfTheTappedThread() throws Exception {
		ThreadActivity activity = openThread(2001);
		final MessageListFragment fragment = (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.msgList);
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT);
		assertEquals("Anna Berg", activity.getActionBar().getTitle());
		Message last = (Message) fragment.msgListAdapter.getItem(MessageListFragment.MSG_FETCH_LIMIT - 1);
		assertEquals("See you tomorrow :)", last.getBody());
	}
}
