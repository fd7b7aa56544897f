/*
 * Abstract list fragment that shows users as rows with a name, a photo or a gender-based
 * placeholder, and a presence status with a coloured dot. Touches on the list go to a gesture
 * detector. A fling reaching onFlingUp while the first row is visible, and after enough time since
 * the last accepted one, calls the subclass's onFligUpOnTop to refresh. Photo loading is handed to
 * the host activity, which must implement UserPhotosLoader. It calls back through RefreshHandler,
 * and the redraw is then posted to the list view. Clicking a row opens ThreadActivity for that
 * user.
 */
package com.galvarex.facebookreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.HasStableIdListAdapter;
import com.galvarex.facebookreader.util.UserImageLoaderAsyncTask;
import com.galvarex.facebookreader.util.UserPhotosLoader;
import com.galvarex.facebookreader.view.UserListItem;

import java.util.Comparator;
import java.util.List;

public abstract class UserListFragmentBase<A extends Activity> extends ListFragment implements
        View.OnTouchListener, UserImageLoaderAsyncTask.RefreshHandler {

    protected static final String DEBUG_TAG = "UserListFragment";
    public static final String USER_ID_EXTRA = "USER_ID_EXTRA";

    private GestureDetectorCompat mDetector;

    protected UserPresenceComparator userPresenceComparator = new UserPresenceComparator();

    protected static final int STATUS_LENGHT_LIMIT = 35;


    HasStableIdListAdapter<User> userListAdapter = new HasStableIdListAdapter<User>() {
        
        // Recycles convertView when given, which assumes every recycled row is a UserListItem. The
        // time string is cleared on each bind.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserListItem view;
            if (convertView == null) {
                view = new UserListItem(getActivity());
            } else {
                view = (UserListItem) convertView;
            }

            User user = (User) getItem(position);
            UserListItem.DotColor dotColor = UserListItem.DotColor.NONE;
            view.showImage(true);
            // A null item still renders, with the not-found text and no bitmap.
            if (user == null) {
                view.setName(getString(R.string.userNotFound));
                view.setImageBitmap(null);
            } else {
                view.setName(user.name);
                // Until a photo has loaded, a placeholder is shown: the female one when sex is
                // exactly "female", the male one for any other value, including null.
                if (user.picBitmap == null) {
                    if("female".equals(user.sex)){
                    view.setImageBitmap(AppSingleton.INSTANCE
							.getProfileFemaleBitmap());
                    }else{
                    	view.setImageBitmap(AppSingleton.INSTANCE
								.getProfileMaleBitmap());
                    }
                } else {
                    view.setImageBitmap(user.picBitmap);
                }
                Log.v("onlinePresence", user.onlinePresence);
                
                // Presence matching ignores case. A value other than active, idle or offline
                // leaves the dot NONE and does not set the status text.
                if ("active".equalsIgnoreCase(user.onlinePresence)) {
                    view.setStatus(getString(R.string.active));
                    dotColor = UserListItem.DotColor.GREEN;
                } else if ("idle".equalsIgnoreCase(user.onlinePresence)) {
                    dotColor = UserListItem.DotColor.YELLOW;
                    view.setStatus(getString(R.string.idle));
                } else if ("offline".equalsIgnoreCase(user.onlinePresence)) {
                    dotColor = UserListItem.DotColor.NONE;
                    view.setStatus(getString(R.string.offline));
                }
            }
            view.showDot(dotColor);
            view.setTimeString(null);
            return view;
        }

       
    };

    private ListView listView;

    private boolean blockUpdate = false;
    private long lastUpdateTime = 0;
    /**
     * Minimum gap, in milliseconds, between two refreshes triggered by flings.
     */
    private long updateDelayMinMilis = 2000;

    private int loadedUserImagesCounter;

    public UserListFragmentBase() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and gesture detector are set up before any view exists. The list view is
        // only taken later, in onViewCreated.
        setListAdapter(userListAdapter);
        blockUpdate = false;
        mDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());
    }

 

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	   listView = getListView();
		// onTouch returns false, so the list still scrolls and handles clicks after the detector
		// has seen the event.
		listView.setOnTouchListener(this);
	}



	/**
	 * Returns true only if the package manager finds the named package, and false when no activity
	 * is attached.
	 */
	public boolean isFacebookInstalled() {
        boolean installed = false;
        if (getActivity() != null) {
            try {
                getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }

        return installed;
    }



   

    public void updateFriendList(List<User> userList) {
        Log.d(DEBUG_TAG, " updateFriendList " + userList.size());

        userListAdapter.setList(userList);
        notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected synchronized void loadUserPhotos(List<User> users) {
        if (getActivity() != null) {
            UserPhotosLoader activity = (UserPhotosLoader) getActivity();
            activity.loadUserPhotos(users, this);
        }
    }

    
    

    /**
     * The redraw is posted only while the fragment is resumed. It is posted to the list view so it
     * runs on the UI thread even when the request comes from a loader callback.
     */
    protected void notifyDataSetChanged() {
        if (isResumed()) {
            postOnListView(new Runnable() {
                @Override
                public void run() {
                    userListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        return false;
    }

    public abstract void onFligUpOnTop();
    public void onFlingDown() {

    }

    public void onFlingUp() {
        Log.d("ThreadListFragment", "ThreadListFragment onFlingUp() blockUpdate:" + blockUpdate);
        // Example: if the last accepted refresh was at 10000 ms, a fling at 11500 is ignored (1500
        // is not over 2000), while one at 12500 is accepted and becomes the new lastUpdateTime.
        if (!blockUpdate && System.currentTimeMillis() - lastUpdateTime > updateDelayMinMilis
                && (listView.getFirstVisiblePosition() == 0)) {
            lastUpdateTime = System.currentTimeMillis();
            onFligUpOnTop();
        }
    }

    // Orders users: active first, then idle, then the rest; nulls go last.
    class UserPresenceComparator implements Comparator<User> {

        /**
         * Non-null users must have a non-null onlinePresence, because equals is called on it. The
         * equality test is case-sensitive, unlike the other checks. Example: idle vs offline gives
         * -1, offline vs active falls through to the default 1, and a null left always gives 1.
         */
        @Override
        public int compare(User left, User right) {
            int result = 1;
            if (left == null) {
                result = 1;
            } else if (right == null) {
                result = -1;
            } else {
                if (left.onlinePresence.equals(right.onlinePresence)) {
                    result = 0;
                } else if ("active".equalsIgnoreCase(left.onlinePresence)) {
                    result = -1;
                } else if (!"active".equalsIgnoreCase(right.onlinePresence)
                        && "idle".equalsIgnoreCase(left.onlinePresence)) {
                    result = -1;
                }
            }
            return result;
        }
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                float velocityY) {
            // A negative vertical velocity calls onFlingDown and any other value calls onFlingUp.
            // The fling is always reported as consumed.
            if (velocityY < 0) {
                onFlingDown();
            } else {
                onFlingUp();
            }
            return true;
        }

    }

    public void postOnListView(Runnable action) {
        // listView is set only in onViewCreated, so an earlier post fails here. That failure is
        // logged and reported instead of being thrown.
        try {
            listView.post(action);
        } catch (Exception e) {
            reportSilentErrorToAcra(e, "ds");
            Log.w(DEBUG_TAG, "postOnListView listViewexception " + e.getMessage());
        }
    }

    @Override
    public void onUserImageLoaderRefreshNeeded() {
        notifyDataSetChanged();
    }
    
    private void reportSilentErrorToAcra(Throwable e, String errorCode) {
        AppSingleton.INSTANCE.reportSilentError(e, DEBUG_TAG + errorCode,
                Thread.currentThread().getName(), getActivity());
    }
    
    /**
     * Opens the user's existing two-person thread by its id when one is found. Otherwise it passes
     * the user's id so ThreadActivity gets one extra or the other. A null user does nothing.
     */
    public void openThreadForUser(User user) {
		if (user != null) {
			FbThread thread = findThreadWithTargetUser(user);
			if (thread != null) {
				Intent intent = new Intent(getActivity(), ThreadActivity.class);
				intent.putExtra("THEAD_ID_EXTRA",
						thread.getThreadId());
				getActivity().startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), ThreadActivity.class);
				intent.putExtra(USER_ID_EXTRA, user.uid);
				getActivity().startActivity(intent);
			}
		}
	}

	// Finds a two-recipient thread that includes the given user.
	private FbThread findThreadWithTargetUser(User user) {
		// Scans the shared thread list in order and returns the first thread with exactly two
		// recipients that include the user. It returns null when the list is absent or nothing
		// matches.
		if (AppSingleton.INSTANCE.threadList != null) {
			for (FbThread thread : AppSingleton.INSTANCE.threadList) {
				if (thread.getRecipients().size() == 2) {
					for (Long uid : thread.getRecipients()) {
						if (uid == user.uid) {
							return thread;
						}
					}
				}
			}
		} else {
			return null;
		}

		return null;

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks at positions the adapter does not hold are ignored.
		if(position<userListAdapter.getCount()){
			User user = (User) userListAdapter.getItem(position);
			openThreadForUser(user);
		}
	}

}
