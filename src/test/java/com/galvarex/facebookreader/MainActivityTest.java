/*
 * Checks the main thread list against the FacebookStandIn: sign-in from a saved token, the upgrade
 * of a first-version database, polling, an offline start from stored data, log-out, and the screen
 * shown with no token. startSignedIn saves the token and starts the activity. It returns only once
 * the app is INITIALIZED and the loading bar is hidden. Rows are read through the adapter's views
 * as "names: snippet", with " (new)" added for unseen threads. The database is checked with count
 * queries.
 */
package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper;
import com.galvarex.facebookreader.view.ThreadListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTestSupport {

	private static ListView threadList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.threadList);
	}

	private static String row(ListView list, int position) {
		// Builds a fresh row from the adapter, so the text checked is what the adapter binds, not
		// what happens to be on screen.
		ThreadListItem row = (ThreadListItem) list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.threadItemNames)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.threadItemSnipped)).getText() + (row.getThread().isUnseen() ? " (new)" : "");
	}

	private static MainActivity startSignedIn() throws Exception {
		signIn("TOKEN-1001");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The state is set on the worker thread before the list is refreshed on the main one.
		waitFor(() -> AppSingleton.INSTANCE.state == AppSingleton.AppState.INITIALIZED
				&& activity.findViewById(R.id.loadingIndicatorBar).getVisibility() != View.VISIBLE);
		return activity;
	}

	@Test
	public void aDatabaseOfTheFirstVersionIsUpgradedOnStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = context.openOrCreateDatabase(ReaderSQLiteOpenHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
		// The old database gets the tables from the current helper's onCreate, one message row,
		// and version 1, so the start has to run the upgrade from version 1.
		new ReaderSQLiteOpenHelper(context).onCreate(old);
		old.execSQL("INSERT INTO msg (message_id, thread_id) VALUES ('2001_1', 2001)");
		old.setVersion(1);
		old.close();
		startSignedIn();
		// After the upgrade the stored message is gone, while the thread table holds the four
		// threads of the FacebookStandIn data.
		assertEquals(0, ThreadActivityTest.count("SELECT count(*) FROM msg"));
		assertEquals(4, ThreadActivityTest.count("SELECT count(*) FROM thread"));
	}

	@Test
	public void showsTheThreadsOfTheSignedInUser() throws Exception {
		MainActivity activity = startSignedIn();
		ListView list = threadList(activity);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Anna Berg: See you tomorrow :) (new)", row(list, 0));
		assertEquals("Anna, Eve, Ben: Great, see you on Friday ;)", row(list, 1));
		assertEquals("Cleo Dunn: Happy birthday!", row(list, 3));
		assertEquals("Olivia Rowe", AppSingleton.INSTANCE.currentUser.name);
		assertEquals(View.GONE, activity.findViewById(R.id.loginButtonLayout).getVisibility());
		assertEquals(4, ThreadActivityTest.count("SELECT count(*) FROM thread"));
	}

	@Test
	public void pollingBringsUpdatedThreadsAndDropsDeadOnes() throws Exception {
		MainActivity activity = startSignedIn();
		final ListView list = threadList(activity);
		// A new message from user 1004 and the removal of thread 2003 happen only in the
		// FacebookStandIn's store; the next poll has to carry both into the list and the table.
		standIn.store.chat(1004, 1001, "Are you free tonight?");
		standIn.store.threads.remove(2003L);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The updated thread moves to the top marked new, ahead of the one that was first before.
		assertEquals("Cleo Dunn: Are you free tonight? (new)", row(list, 0));
		assertEquals("Anna Berg: See you tomorrow :) (new)", row(list, 1));
		assertEquals(3, ThreadActivityTest.count("SELECT count(*) FROM thread"));
	}

	@Test
	public void offlineStartShowsTheStoredThreads() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
		signIn("TOKEN-1001");
		first.setup();
		waitFor(() -> AppSingleton.INSTANCE.state == AppSingleton.AppState.INITIALIZED);
		// The first start leaves the user and the threads stored; its activity is torn down so
		// that only that stored data carries over.
		first.pause().stop().destroy();

		AppSingleton.INSTANCE.clearState();
		AppSingleton.INSTANCE.currentUser = null;
		AppSingleton.INSTANCE.uidToUser = new LongSparseArray<User>();
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, the second start must use what was stored and set
		// INITIALIZED_OFFLINE.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs one looper slice, which the asserts after it expect to be enough for the offline
		// start to finish.
		waitFor(() -> true);
		assertEquals(AppSingleton.AppState.INITIALIZED_OFFLINE, AppSingleton.INSTANCE.state);
		assertEquals("Olivia Rowe", AppSingleton.INSTANCE.currentUser.name);
		assertEquals(4, threadList(activity).getAdapter().getCount());
		assertEquals("Anna Berg: See you tomorrow :) (new)", row(threadList(activity), 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mainConnectionStatusInfo).getVisibility());
	}

	@Test
	public void logOutEmptiesTheListTheDatabaseAndTheToken() throws Exception {
		MainActivity activity = startSignedIn();
		shadowOf(activity).clickMenuItem(R.id.main_logout);
		assertEquals(0, threadList(activity).getAdapter().getCount());
		assertEquals(0, ThreadActivityTest.count("SELECT count(*) FROM thread"));
		assertEquals(0, ThreadActivityTest.count("SELECT count(*) FROM user"));
		assertEquals(AppSingleton.AppState.NOT_INITIALIZED, AppSingleton.INSTANCE.state);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButtonLayout).getVisibility());
		// Log-out must also clear the token saved by signIn, so that the next start would not sign
		// in again.
		assertNull(TokenCachingStrategy.getToken(new SharedPreferencesTokenCachingStrategy(activity).load()));
	}

	@Test
	public void withoutATokenTheLoginButtonHandsOverToFacebook() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButtonLayout).getVisibility());
		// Without a saved token, the login button hands over to the SDK's login activity, which
		// Robolectric only records as started and does not run.
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AppSingleton.INSTANCE.state == AppSingleton.AppState.INITIALIZED);
		assertTrue(threadList(activity).getAdapter().isEmpty());
	}
}
