/*
 * Drives the friends screen against the FacebookStandIn. Each screen test signs in, waits for the
 * main screen to reach INITIALIZED, opens the friends screen with the intent from the main menu,
 * and reads its list. The FacebookStandIn's user store is edited before opening, or before a
 * refresh, to change who is active. waitFor runs the main looper until background loads land. The
 * last test calls the presence comparator directly, with no screen.
 */
package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.facebookreader.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends StandInTestSupport {

	/** Signs in, starts the main screen and opens the friends from its menu. */
	static FriendsActivity openFriends() throws Exception {
		signIn("TOKEN-1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu is clicked only once the app is INITIALIZED, so the friends screen opens on a
		// loaded app.
		waitFor(() -> AppSingleton.INSTANCE.state == AppSingleton.AppState.INITIALIZED);
		shadowOf(main).clickMenuItem(R.id.main_show_active_friends);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
	}

	static int position(ListView list, String name) throws Exception {
		// Waits for the first load so that an empty adapter is not taken for a missing name, then
		// returns the first matching position.
		waitFor(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((User) list.getAdapter().getItem(i)).name)) {
				return i;
			}
		}
		throw new AssertionError("no friend " + name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsActiveThenIdleFriendsWithTheirStatus() throws Exception {
		FriendsActivity activity = openFriends();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.userItemName) + " " + text(row, R.id.userItemStatus));
		}
		// Active friends come first and idle ones after them, the same order the comparator test
		// checks.
		assertEquals(Arrays.asList("Anna Berg active", "Dan Evans active", "Ben Carter idle"), rows);
		assertEquals(View.GONE, activity.findViewById(R.id.friendStatusInfo).getVisibility());
		// Row 2 is the idle friend; pictures arrive after the rows, so this waits until even the
		// last row has its bitmap.
		waitFor(() -> ((User) list.getAdapter().getItem(2)).getBitmap() != null);
	}

	@Test
	public void noActiveFriendsSaysSoUntilARefreshFindsOne() throws Exception {
		// All users in the FacebookStandIn go offline before the screen opens, so the first load
		// finds nobody active.
		for (JSONObject user : standIn.store.users.values()) {
			user.put("online_presence", "offline");
		}
		FriendsActivity activity = openFriends();
		final TextView status = (TextView) activity.findViewById(R.id.friendStatusInfo);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals("No friends active", status.getText().toString());

		// Only user 1002 turns idle, so the refresh should give one row and hide the empty-state
		// text again.
		standIn.store.users.get(1002L).put("online_presence", "idle");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1 && status.getVisibility() == View.GONE);
	}

	@Test
	public void tapOpensTheThreadOrANewConversation() throws Exception {
		FriendsActivity activity = openFriends();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(null, position(list, "Anna Berg"), 0);
		assertEquals(2001, shadowOf(activity).getNextStartedActivity().getLongExtra("THEAD_ID_EXTRA", 0));
		list.performItemClick(null, position(list, "Dan Evans"), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A friend without a thread gives no thread id, read back as the default 0, but carries
		// the user id so that a new conversation can start.
		assertEquals(0, intent.getLongExtra("THEAD_ID_EXTRA", 0));
		assertEquals(1005, intent.getLongExtra("USER_ID_EXTRA", 0));
	}

	@Test
	public void presenceOrdersActiveIdleThenTheRest() {
		List<User> users = new ArrayList<User>();
		for (String presence : new String[] { "offline", "idle", "active", "idle", "offline", "active" }) {
			User user = new User();
			user.onlinePresence = presence;
			users.add(user);
		}
		// A null in the middle must end up last instead of breaking the sort.
		users.add(2, null);
		Collections.sort(users, ((UserListFragmentBase<?>) new UserListFragment()).userPresenceComparator);
		List<String> order = new ArrayList<String>();
		for (User user : users) {
			order.add(user == null ? null : user.onlinePresence);
		}
		assertEquals(Arrays.asList("active", "active", "idle", "idle", "offline", "offline", null), order);
	}
}
