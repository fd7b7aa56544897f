package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.facebookreader.view.ThreadListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTestSupport {

	@Test
	public void showsTheThreadsOfTheSignedInUser() throws Exception {
		signIn("TOKEN-1001");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.threadList);
		waitFor(() -> list.getAdapter().getCount() == 4);
		ThreadListItem first = (ThreadListItem) list.getAdapter().getView(0, null, list);
		assertEquals("Anna Berg", ((TextView) first.findViewById(R.id.threadItemNames)).getText().toString());
		assertEquals("See you tomorrow :)", ((TextView) first.findViewById(R.id.threadItemSnipped)).getText().toString());
		assertEquals(AppSingleton.AppState.INITIALIZED, AppSingleton.INSTANCE.state);
	}
}
