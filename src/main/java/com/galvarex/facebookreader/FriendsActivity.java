/*
 * Shows the friend list through a UserListFragment and reacts to its update callbacks by toggling
 * an animated loading bar and a "no friends active" status line. If the shared app state is still
 * NOT_INITIALIZED, onCreate navigates up instead of building the screen. When it builds the
 * screen, it registers its loading view with AppSingleton and requests a friend refresh if a
 * Facebook session exists. It also starts photo-loading tasks for the fragment, reports lifecycle
 * events to the application object and analytics, and offers settings and refresh from the menu.
 */
package com.galvarex.facebookreader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.GifDecoderView;
import com.galvarex.facebookreader.util.UrlHelper;
import com.galvarex.facebookreader.util.UserImageLoaderAsyncTask;
import com.galvarex.facebookreader.util.UserPhotosLoader;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class FriendsActivity extends FragmentActivity
											implements UserListFragment.FriendsUpdatedHandler, UserPhotosLoader {

	private static final String DEBUG_TAG = "FriendsActivity";
	private UserListFragment userListFragment;

	private View mainConnectionStatusInfo;

	private GifDecoderView loadingIndicator;

	private TextView statusTextView;

    private PrivyApplication application;

    private ShowNotConnectedToInternetStatusRunnable showNotConnectedToInternetStatusRunnable = new ShowNotConnectedToInternetStatusRunnable();
	/**
	 * Delay before the "not connected" info is hidden again; at 0 it is hidden on the next pass of
	 * the view's message queue.
	 */
	public static final long INFO_DELAY_MILIS = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friends);


        application = (PrivyApplication)getApplication();
        // Preferences are loaded before the state check so that they apply even when the activity
        // immediately navigates up.
        loadPreferences();

		Log.d("ThreadActivity", "ThreadActivity AppState.INSTANCE.state: " + AppSingleton.INSTANCE.state);
		// Without initialized app state there is no data to list, so the view setup below is
		// skipped and the view fields stay null.
		if (AppSingleton.AppState.NOT_INITIALIZED.equals(AppSingleton.INSTANCE.state)) {
			goUp();
		} else {

			loadingIndicator = (GifDecoderView) findViewById(R.id.friendsLoadingIndicatorBar);
			mainConnectionStatusInfo = findViewById(R.id.mainConnectionStatusInfo);
			statusTextView = (TextView) findViewById(R.id.friendStatusInfo);

			InputStream is = getResources().openRawResource(R.drawable.loading_bar);

			loadingIndicator.setGif(is);

			// Shares this view so that AppSingleton.showMsgLoadingIndicator drives the same
			// loading bar.
			AppSingleton.INSTANCE.setMsgLoadingIndicator(loadingIndicator);

			userListFragment = (UserListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.friendList);
			userListFragment.setFriendsUpdatedHandler(this);
			Session session = Session.getActiveSession();
			Log.v("session", "ThreadActivity");
			if (session != null) {
				Log.v("session", "ThreadActivity session!=null && session.isOpened()");
				// A refresh is requested only when there is an active session; the fragment
				// reports back through onFriendsUpdateStarted and onFriendsUpdated.
				userListFragment.updateFriendList();
			}

			setupActionBar();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.friends, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			goUp();
			break;
		case R.id.action_settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
        }
        case R.id.refresh: {
            // Re-runs the same fragment update as onCreate, which drives the loading bar through
            // the handler callbacks.
            userListFragment.updateFriendList();
			break;
        }
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	/**
	 * If navigating up throws, the error is reported once under code "FriendsActivity1" and the
	 * activity finishes instead.
	 */
	private void goUp() {
		try {
			NavUtils.navigateUpFromSameTask(this);
		} catch (Exception e) {

			if(e!=null && e.getMessage()!= null) {
				Log.w(DEBUG_TAG, "Exception while going up: "+e.getMessage());
			}
			reportSilentErrorToAcra(e, "1");
			finish();
		}
	}

	/**
	 * Returns false both when offline and when the check throws, because online starts false; only
	 * the offline case shows the info view.
	 */
	protected boolean checkConnectionAndShowInfo() {

		boolean online = false;
		try {
			online = UrlHelper.isOnline(this);
			if (!online) {

				runOnUiThread(showNotConnectedToInternetStatusRunnable);

			}
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(DEBUG_TAG, e.getMessage());
			}
		}

		return online;
	}

    private void loadPreferences() {
        application.loadPreferences();
    }

	public void showLoadingIndicator(boolean show) {
		if (show) {
			loadingIndicator.playGif();
			loadingIndicator.setVisibility(View.VISIBLE);
		} else {
			loadingIndicator.setVisibility(View.INVISIBLE);
			loadingIndicator.stopRendering();
		}
	}

	@Override
	public void onFriendsUpdated(final List<User> users) {
		showLoadingIndicator(false);
		if(users == null || users.size() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (statusTextView != null) {
						statusTextView.setText(getString(R.string.no_friends_active));
						statusTextView.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (statusTextView != null) {
						statusTextView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onFriendsUpdateStarted() {
		showLoadingIndicator(true);
	}

	/**
	 * Shows the connection info view, then posts its hiding, together with stopping the loading
	 * bar, after INFO_DELAY_MILIS.
	 */
	private class ShowNotConnectedToInternetStatusRunnable implements Runnable {

		public void run() {
			mainConnectionStatusInfo.setVisibility(View.VISIBLE);
			mainConnectionStatusInfo.postDelayed(new Runnable() {
				@Override
				public void run() {
					showLoadingIndicator(false);
					mainConnectionStatusInfo.setVisibility(View.GONE);
				}
				// hide the status info after the specified delay
			}, INFO_DELAY_MILIS);
		}

	}
	/**
	 * The activity tag prefixes the code, so the same code string from different activities is
	 * deduplicated separately.
	 */
	private void reportSilentErrorToAcra(Throwable t, String errorCode) {
		AppSingleton.INSTANCE.reportSilentError(t, DEBUG_TAG
				+ errorCode, Thread.currentThread().getName(), this);
	}

    @Override
    public void loadUserPhotos(final List<User> users, final UserImageLoaderAsyncTask.RefreshHandler refreshHandler) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File cacheDir = FriendsActivity.this.getCacheDir();
                UserImageLoaderAsyncTask userImageLoaderAsyncTask = new UserImageLoaderAsyncTask(users, FriendsActivity.this, cacheDir, refreshHandler);
                UserImageLoaderAsyncTask.executeAsyncTask(userImageLoaderAsyncTask);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tells the application which activity class stopped; onResume makes the matching
        // inFriendsActivity call.
        application.activityStopped(getClass());

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.inFriendsActivity();
    }
}
