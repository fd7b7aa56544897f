/*
 * Fills in missing square pictures for a list of users on a background thread and tells a handler
 * when the views should redraw. doInBackground walks the list in order and fetches each picture
 * through ImageDownloaderAndSaver, setting imageLoading while the fetch runs. After each picture
 * it calls the handler at once, or defers the call if the previous one was less than a second ago;
 * a deferred call is made after the loop ends. executeAsyncTask starts the task, and an analytics
 * timing event is sent only if sendTimingReport(true) was called before the task ran.
 */
package com.galvarex.facebookreader.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.galvarex.facebookreader.model.User;

import java.io.File;
import java.util.List;

/**
 * Downloads missing square pictures for a list of users in the background. It notifies the handler
 * at most once per second, and once more after the last picture.
 */
public class UserImageLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

	public interface RefreshHandler {
		void onUserImageLoaderRefreshNeeded();

	}

	private static final String DEBUG_TAG = "UserImageLoaderAsyncTask";

	/**
	 * Minimum gap between two handler calls inside the loop.
	 */
	private static final long MIN_REFRESH_DELAY_MILLIS = 1000L;
	private static final long SLEEP_TIME_LIMIT_MILLIS = 20000L;
	private List<User> userList;
	private Context context;
	private RefreshHandler handler;
	private File cacheDir;
	private boolean sendTimingReport = false;

	public UserImageLoaderAsyncTask(List<User> userList, Context context, File cacheDir, RefreshHandler handler) {
		super();
		this.userList = userList;
		this.context = context;
		this.cacheDir = cacheDir;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (userList != null) {
			int loadedUserImagesCounter = 0;
			Log.d(DEBUG_TAG, "updateUserPhotos()");
			long lastRefresh = 0L;
			boolean refreshPending = false;
			long startTime = System.currentTimeMillis();
			for (User user : userList) {
				if (user == null) {
					Log.d(DEBUG_TAG, "user==null");
					continue;
				}

				// Users that already have a bitmap, or whose imageLoading flag is set, are skipped
				// without a download.
				if (user.getBitmap() == null && (user.imageLoading == false)) {
					user.imageLoading = true;
					long start2 = System.currentTimeMillis();

					Bitmap bitmap = ImageDownloaderAndSaver.downloadAndSaveImage(user.picSquareUrl, user.uid + "", cacheDir,
							context);
					user.setBitmap(bitmap);
					user.imageLoading = false;

					// The counter reaches userList.size() only when every entry needed a download;
					// if any entry was skipped or null, the final refresh comes from
					// refreshPending after the loop. Example: loads finishing 400 ms and 1200 ms
					// after a refresh give a deferral and then a refresh.
					loadedUserImagesCounter++;
					Log.d(DEBUG_TAG, "loadedUserImagesCounter:" + loadedUserImagesCounter + " userList.size():"
							+ userList.size());

					long currTime = System.currentTimeMillis();
					// Throttle refreshes, but always refresh after the last image
					if ((loadedUserImagesCounter != userList.size())
							&& (currTime < lastRefresh + MIN_REFRESH_DELAY_MILLIS)) {
						refreshPending = true;
						continue;
					}

					// The handler runs on the background thread, not the UI thread, so it must
					// post any view changes itself.
					if (handler != null)
						handler.onUserImageLoaderRefreshNeeded();
					lastRefresh = currTime;
					refreshPending = false;
				}
			}
			// A throttled last image still gets its refresh.
			if (refreshPending && handler != null)
				handler.onUserImageLoaderRefreshNeeded();
			if (sendTimingReport)
				onLoaded(System.currentTimeMillis() - startTime, "user images");
		}
		return null;
	}

	/**
	 * From Honeycomb on, execute() runs tasks one at a time on a single thread, so the thread pool
	 * executor lets this task run alongside other tasks; a null task is ignored.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void executeAsyncTask(UserImageLoaderAsyncTask asyncTask) {
		if (asyncTask != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		}

	}

	public void sendTimingReport(boolean sendTimingReport) {
		this.sendTimingReport = sendTimingReport;
	}

	/**
	 * Sends an analytics timing event in the resources category with the elapsed milliseconds and
	 * the given tag; nothing is sent without a context.
	 */
	public void onLoaded(long loadTime, String tag) {
		if (context != null) {
			Tracker easyTracker = EasyTracker.getInstance(context);
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createTiming("resources", loadTime, tag, null).build());
			}
		}
	}

}
