package com.galvarex.facebookreader;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.facebookreader.view.ThreadListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README.md): the Facebook stand-in over stubs/data.json, a saved token of its user
 * (-Dtoken, TOKEN-1001 by default), and MainActivity launched as the phone would; prints the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends StandInTestSupport {

	@Test
	public void start() throws Exception {
		signIn(System.getProperty("token", "TOKEN-1001"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.threadList);
		// The state is set on the worker thread before the list is refreshed on the main one.
		waitFor(() -> AppSingleton.INSTANCE.state == AppSingleton.AppState.INITIALIZED
				&& activity.findViewById(R.id.loadingIndicatorBar).getVisibility() != View.VISIBLE);
		System.out.println("== " + activity.getTitle() + " — signed in as " + AppSingleton.INSTANCE.currentUser.name);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ThreadListItem row = (ThreadListItem) list.getAdapter().getView(i, null, list);
			System.out.printf("%-32s %8s  %s%s%n", text(row, R.id.threadItemNames), text(row, R.id.threadItemCreatedTime),
					text(row, R.id.threadItemSnipped), row.getThread().isUnseen() ? "  (new)" : "");
		}
	}

	private static String text(ThreadListItem row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
