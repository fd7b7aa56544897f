/*
 * Fetches the signed-in user and their friend list from the Graph API and shows the friends in the
 * list inherited from UserListFragmentBase. A single asynchronous FQL request carries both
 * queries. Its callback stores the current user and the presence-sorted friends in AppSingleton,
 * refreshes the adapter, starts photo loading and tells the registered FriendsUpdatedHandler. A
 * refresh runs when updateFriendList is called directly, or when the base class reports an upward
 * fling while the list is at its top.
 */
package com.galvarex.facebookreader;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.galvarex.facebookreader.model.User;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends UserListFragmentBase {

    protected static final String DEBUG_TAG = "UserListFragment";

	private FriendsUpdatedHandler friendsUpdatedHandler;
	private GestureDetectorCompat mDetector;

	private UserListFragmentBase.UserPresenceComparator userPresenceComparator = new UserListFragmentBase.UserPresenceComparator();

	protected static final int STATUS_LENGHT_LIMIT = 35;

	protected static final int USER_LIST_SIZE_LIMIT = 5;

	public interface FriendsUpdatedHandler {
		void onFriendsUpdateStarted();

		void onFriendsUpdated(List<User> users);
	}

	/**
	 * Does nothing when no activity is attached or the active session isn't open. Otherwise it
	 * tells the handler an update started and then sends the request, so results arrive later on
	 * the callback.
	 */
	public void updateFriendList() {
		FriendsActivity activity = (FriendsActivity) getActivity();
		if (activity != null) {
			activity.checkConnectionAndShowInfo();
			Session session = Session.getActiveSession();
			if (session.isOpened()) {
				if (friendsUpdatedHandler != null) {
					friendsUpdatedHandler.onFriendsUpdateStarted();
				}
				try {
					// Both queries go into one JSON object sent as the q parameter, so one round
					// trip returns both result sets.
					JSONObject jsonFQL = new JSONObject();
					jsonFQL.put(
							"1_current_user",
							User.CURRENT_USER_FQL);
					jsonFQL.put(
							"2_user_list",
							User.ACTIVE_FRIEND_LIST_FQL);

					Bundle params = new Bundle();
					params.putString("q", jsonFQL.toString());

					Request request = new Request(session, "/fql", params,
							HttpMethod.GET, new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									// The fragment may have been detached while the request was in
									// flight, so the activity is checked again before any result
									// is used.
									FriendsActivity activity = (FriendsActivity) getActivity();
									if (activity != null) {
										FacebookRequestError error = response
												.getError();
										// A response carrying an error is dropped here, and the
										// handler gets no onFriendsUpdated call for this update.
										if (error == null) {
											try {
												GraphObject go = response
														.getGraphObject();
												JSONObject jso = go
														.getInnerJSONObject();
												// The code reads the first entry of data as the
												// current-user result set and the second as the
												// friend result set.
												JSONArray currentUserData = jso
														.getJSONArray("data")
														.getJSONObject(0)
														.getJSONArray(
																"fql_result_set");
												List<User> currentUsers = User
														.constructListFromJSONArray(currentUserData);
												// An empty current-user result leaves the user
												// already stored in AppSingleton unchanged.
												if(currentUsers.size()>0){
													AppSingleton.INSTANCE.setCurrentUser(currentUsers.get(0));
												}
												JSONArray friendsData = jso
														.getJSONArray("data")
														.getJSONObject(1)
														.getJSONArray(
																"fql_result_set");
												Log.d("friendsData", "friendsData:" + friendsData.toString());
												List<User> users = User
														.constructListFromJSONArray(friendsData);
												// Sorting comes before storing, so AppSingleton, the
												// adapter and the handler all get the same active,
												// idle, then other order.
												Collections
														.sort(users,
																userPresenceComparator);
												AppSingleton.INSTANCE
														.setActiveFriendList(users);
												updateFriendList(users);
												loadUserPhotos(users);
												if (friendsUpdatedHandler != null) {
													friendsUpdatedHandler
															.onFriendsUpdated(users);
												}

											} catch (JSONException e) {
												reportSilentErrorToAcra(e, "1");
												Log.w(DEBUG_TAG,
														e.getMessage());
												e.printStackTrace();
											}
										}
									}
								}
							});
					Request.executeBatchAsync(request);

				} catch (JSONException e) {
					// This is reached only if building the query object fails, in which case no
					// request is sent.
					reportSilentErrorToAcra(e, "2");
					Log.w(DEBUG_TAG, e.getMessage());
				}
			}
		}
	}

	public void setFriendsUpdatedHandler(
			FriendsUpdatedHandler friendsUpdatedHandler) {
		this.friendsUpdatedHandler = friendsUpdatedHandler;
	}

	@Override
	public void onFligUpOnTop() {
		updateFriendList();
	}

	private void reportSilentErrorToAcra(Throwable e, String errorCode) {
		AppSingleton.INSTANCE.reportSilentError(e, DEBUG_TAG + errorCode,
				Thread.currentThread().getName(), getActivity());
	}
}
