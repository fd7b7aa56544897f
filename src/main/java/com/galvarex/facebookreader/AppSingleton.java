/*
 * Holds the app-wide mutable state in one eagerly created instance, INSTANCE, which activities
 * read and write directly. This state covers the initialization state, thread list, mailboxes,
 * user lists, the uid-to-User index, cached bitmaps and resource IDs, database handles and feature
 * flags. The user-list setters also feed the uid index; some overwrite existing entries and others
 * keep the first one registered. The class also wraps the default SharedPreferences for long and
 * boolean values, including the persisted last-update time. It sends exception reports to Google
 * Analytics at most once per error code.
 */
package com.galvarex.facebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.galvarex.facebookreader.model.FbThread;
import com.galvarex.facebookreader.model.Mailbox;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.AppConstants;
import com.galvarex.facebookreader.util.GifDecoderView;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/*
 * This singleton class contains global fields accessible from within all application
 * activities.
 */

public class AppSingleton {

	public static final AppSingleton INSTANCE = new AppSingleton();

    public static final String FILES_PREFIX = "privy_chat_";

	protected List<FbThread> threadList;

	/**
	 * Display mode of the message list, persisted as the strings "1", "2" and "3" under the key
	 * from getSharedPrefKey().
	 */
	public enum MsgListView {
		ROUND, USER_PHOTO, USER_NAME;

		public String getSharedPreferenceValue() {
			// The final "1" branch is unreachable for the three constants, but it keeps ROUND as
			// the default mapping.
			return ROUND.equals(this) ? "1" : (USER_PHOTO.equals(this) ? "2" : (USER_NAME.equals(this) ? "3" : "1"));
		}

		public static String getSharedPrefKey() {
			return "message_list_view";
		}

		public static MsgListView getFromSharedPrefValStr(String string) {
			// Reverse of getSharedPreferenceValue, compared case-insensitively; for example "2"
			// gives USER_PHOTO, while any unknown or null string falls back to ROUND.
			return ROUND.getSharedPreferenceValue().equalsIgnoreCase(string) ? ROUND
					: (USER_PHOTO.getSharedPreferenceValue().equalsIgnoreCase(string) ? USER_PHOTO
							: (USER_NAME.getSharedPreferenceValue().equalsIgnoreCase(string) ? USER_NAME : ROUND));
		}
	}

	public MsgListView msgListViewMode = MsgListView.ROUND;

	public enum AppState {
		NOT_INITIALIZED, INITIALIZATION_IN_PROGRESS, INITIALIZED, INITIALIZED_OFFLINE, INITIALIZATION_IN_PROGRESS_AFTER_OFFLINE;
	}

	/**
	 * Volatile so that a state change made on one thread is visible to others; clearState resets
	 * it to NOT_INITIALIZED.
	 */
	public volatile AppState state = AppState.NOT_INITIALIZED;

	public Map<String, Mailbox> mailboxes = new HashMap<String, Mailbox>(3);

	/**
	 * Index from user id to User, filled by setCurrentUser, setRecentUserList, setFriendList,
	 * setActiveFriendList and addUser.
	 */
	public LongSparseArray<User> uidToUser = new LongSparseArray<User>();

	public List<User> recentUserList;

	public List<User> friendList;

	public List<User> activeFriendList;

	public User currentUser;

	private GifDecoderView msgGifIndicator;

	private ProgressDialog msgLoadingIndicator;

	private static ProgressDialog loadingIndicator;

	private SQLiteDatabase readableDatabase;

	private SQLiteDatabase writableDatabase;

	private int openEyeResID;

	private int attachmentResID;

	private int profileFemaleResID;

	private int profileMaleResID;

	private int greenDotResID;

	private Bitmap openEyeBitmap = null;

	private Bitmap closedEyeBitmap = null;

	private Bitmap attachmentBitmap = null;

	private Bitmap greenDotBitmap = null;

	private Bitmap yellowDotBitmap = null;

	private Bitmap profileFemaleBitmap = null;

	private Bitmap profileMaleBitmap = null;

	public boolean emoticonsEnabled = true;

	public boolean saveMsgsToDb = true;

	public boolean screenshotMode = false;

	public Random random = new Random();

	public Context appContext;

	public Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

	private ReaderSQLiteOpenHelper sqLiteOpenHelper;

	public Set<String> reportedErrosSet = new HashSet<String>();

	public boolean downloadImageTaskErrorReported = false;

    /**
     * Volatile because it is a flag read across threads.
     */
    public volatile boolean pauseDownloadingTasks = false;

    public boolean firstAppLaunch = false;

    public Date lastUpdate = null;

    public boolean isOnWifi = false;

    public boolean debugMode = false;

    public List<FbThread> getThreadList() {
        return threadList;
    }

    public void setThreadList(List<FbThread> newList) {
        this.threadList = newList;
    }

	/**
	 * Marks the user as current and always overwrites any earlier index entry for the same uid; in
	 * screenshotMode the stored name is replaced by a fixed display name.
	 */
	public void setCurrentUser(User user) {
		currentUser = user;
		currentUser.isCurrent = true;
		if (screenshotMode) {
			currentUser.name = "Olivier Dogman";
		}
		uidToUser.put(user.uid, user);
	}

	/**
	 * Display density factor used by getPxFromDp; while it stays 0 every conversion yields 0.
	 */
	public float scale = 0;

	public void setMailbox(String name, Mailbox mailbox) {
		mailboxes.put(name, mailbox);
	}

	public Mailbox getMailbox(String name) {
		return mailboxes.get(name);
	}

	/**
	 * Unlike setFriendList, this overwrites any existing index entry with the same uid, so
	 * recent-list objects win over earlier ones.
	 */
	public void setRecentUserList(List<User> friendList) {
		this.recentUserList = friendList;
		for (User user : friendList) {
			uidToUser.put(user.uid, user);
		}
	}

	public void setLoadingIndicator(ProgressDialog mDialog) {
		loadingIndicator = mDialog;
	}

	/**
	 * Has no body; loading is shown through showMsgLoadingIndicator and the GifDecoderView
	 * registered by the GifDecoderView overload of setMsgLoadingIndicator.
	 */
	public void showLoadingIndicator(boolean show) {
	}

	public void setMsgLoadingIndicator(ProgressDialog mDialog) {
		msgLoadingIndicator = mDialog;
	}

	/**
	 * Uses only the GifDecoderView set through setMsgLoadingIndicator(GifDecoderView), not the
	 * ProgressDialog overload, so that view must be registered first.
	 */
	public void showMsgLoadingIndicator(boolean show) {
		if (show) {
			msgGifIndicator.playGif();
			msgGifIndicator.setVisibility(View.VISIBLE);
		} else {
			msgGifIndicator.setVisibility(View.INVISIBLE);
			msgGifIndicator.stopRendering();
		}
	}

	public void setSqLiteOpenHelper(ReaderSQLiteOpenHelper sqLiteOpenHelper) {
		this.sqLiteOpenHelper = sqLiteOpenHelper;
	}

	public ReaderSQLiteOpenHelper getSqLiteOpenHelper() {
		return sqLiteOpenHelper;
	}

	public void setWritableDatabase(SQLiteDatabase writableDatabase) {
		this.writableDatabase = writableDatabase;
	}

	public void setReadableDatabase(SQLiteDatabase readableDatabase) {
		this.readableDatabase = readableDatabase;
	}

	public SQLiteDatabase getWritableDatabase() {
		return writableDatabase;
	}

	public SQLiteDatabase getReadableDatabase() {
		return readableDatabase;
	}

	protected AppSingleton() {
	}

	public void setMsgLoadingIndicator(GifDecoderView msgGifIndicator) {
		this.msgGifIndicator = msgGifIndicator;
	}

	public int getOpenEyeResID() {
		return openEyeResID;
	}

	public void setOpenEyeResID(int openEyeResID) {
		this.openEyeResID = openEyeResID;
	}

	public void setOpenEyeBitmap(Bitmap bitmap) {
		openEyeBitmap = bitmap;
	}

	public Bitmap getOpenEyeBitmap() {
		return openEyeBitmap;
	}

	public void setClosedEyeBitmap(Bitmap bitmap) {
		closedEyeBitmap = bitmap;
	}

	public Bitmap getClosedEyeBitmap() {
		return closedEyeBitmap;
	}

	/**
	 * Resets only the state and thread list; users, mailboxes, bitmaps and flags keep their
	 * values.
	 */
	public void clearState() {
		state = AppState.NOT_INITIALIZED;
		threadList = null;
	}

	public void setAttachmentResID(int attachmentResID) {
		this.attachmentResID = attachmentResID;
	}

	public Bitmap getAttachmentBitmap() {
		return attachmentBitmap;
	}

	public void setAttachmentBitmap(Bitmap bitmap) {
		this.attachmentBitmap = bitmap;
	}

	public void setGreenDotResID(int greenDotResID) {
		this.greenDotResID = greenDotResID;
	}

	public void setGreenDotBitmap(Bitmap bitmap) {
		greenDotBitmap = bitmap;
	}

	public Bitmap getGreenDotBitmap() {
		return greenDotBitmap;
	}

	public void setYellowDotBitmap(Bitmap bitmap) {
		yellowDotBitmap = bitmap;
	}

	public Bitmap getYellowDotBitmap() {
		return yellowDotBitmap;
	}

	/**
	 * Stores the given list itself and removes the current user from it, so the caller's list is
	 * changed. Friends are added to the index only when their uid is absent, keeping whichever
	 * object was registered first.
	 */
	public void setFriendList(List<User> friendList) {
		this.friendList = friendList;
		if (currentUser != null) {
			friendList.remove(currentUser);
		}
		for (User friend : friendList) {
			User old = uidToUser.get(friend.uid);
			if (old == null) {
				uidToUser.put(friend.uid, friend);
			}
		}
	}

	public List<User> getActiveFriendList() {
		return activeFriendList;
	}

	/**
	 * Active friends join the index only if their uid is new. Afterwards every friendList entry
	 * whose uid is not among the active ones gets onlinePresence "offline"; active friends are not
	 * changed here.
	 */
	public void setActiveFriendList(List<User> activeFriendList) {
		this.activeFriendList = activeFriendList;

		Log.d("AppSingleton", "activeFriendList.size(): "+activeFriendList.size());
        Set<Long> activeUids = new HashSet<Long>();

		for (User friend : activeFriendList) {
            activeUids.add(friend.uid);

            Log.d("AppSingleton", "activeFriendList add "+friend.name);
			User old = uidToUser.get(friend.uid);
			if (old == null) {
				uidToUser.put(friend.uid, friend);
			}
		}

        if(friendList != null) {
            for(User user : friendList) {
                if(user != null && !activeUids.contains(user.uid)){
                    user.onlinePresence = "offline";
                }
            }
        }
	}

	/**
	 * Always overwrites the index entry for this uid.
	 */
	public void addUser(User user) {
		uidToUser.put(user.uid, user);
	}

	public int getProfileFemaleResID() {
		return profileFemaleResID;
	}

	public void setProfileFemaleResID(int profileFemaleResID) {
		this.profileFemaleResID = profileFemaleResID;
	}

	public Bitmap getProfileFemaleBitmap() {
		return profileFemaleBitmap;
	}

	public void setProfileFemaleBitmap(Bitmap profileFemaleBitmap) {
		this.profileFemaleBitmap = profileFemaleBitmap;
	}

	public int getProfileMaleResID() {
		return profileMaleResID;
	}

	public void setProfileMaleResID(int profileMaleResID) {
		this.profileMaleResID = profileMaleResID;
	}

	public Bitmap getProfileMaleBitmap() {
		return profileMaleBitmap;
	}

	public void setProfileMaleBitmap(Bitmap profileMaleBitmap) {
		this.profileMaleBitmap = profileMaleBitmap;
	}

	public void reportSilentError(Throwable t, String errorCode, String threadName) {
		reportSilentError(t, errorCode, threadName, appContext);
	}

	/**
	 * Each error code is recorded before the context check, so only the first call per code sends
	 * anything. A call with a null context still marks that code as reported.
	 */
	public void reportSilentError(Throwable t, String errorCode, String threadName, Context context) {
		if (!reportedErrosSet.contains(errorCode)) {
			reportedErrosSet.add(errorCode);
			if(context != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(context);
				easyTracker.send(MapBuilder.createException(new StandardExceptionParser(context,
											null)
								.getDescription(threadName, t), true)
				.build());
			}
		}
	}

    /**
     * Updates the in-memory date and persists the same millisecond value synchronously through
     * commit().
     */
    public void setLastUpdateTime(long lastUpdateTimeMillis, Context context) {
        lastUpdate = new Date(lastUpdateTimeMillis);
        editSharedPreference(AppConstants.LAST_UPDATE_TIME_MILLIS_PREF, lastUpdateTimeMillis, context);
    }

    /**
     * A null date is persisted as 0, which updateLastUpdateFromPrefs reads back as "no update
     * yet".
     */
    public void setLastUpdateDate(Date lastUpdate, Context context) {
        this.lastUpdate = lastUpdate;
        editSharedPreference(AppConstants.LAST_UPDATE_TIME_MILLIS_PREF, lastUpdate != null ? lastUpdate.getTime() : 0L, context);
    }

    /**
     * commit() writes synchronously on the calling thread; its boolean result is ignored.
     */
    public void editSharedPreference(String name, long value, Context context){
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public long getSharedPreferenceLong(String key, long defValue, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getLong(key, defValue);
    }

    public boolean getSharedPreferenceBoolean(String key, boolean defValue, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(key, defValue);
    }

    public void editSharedPreferenceBoolean(String key, boolean value, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Treats 0 as unset. A nonzero value goes through setLastUpdateTime, which also writes the
     * same value back to preferences.
     */
    public void updateLastUpdateFromPrefs(Context context) {
        long lastUpdateTimeMillis = getSharedPreferenceLong(AppConstants.LAST_UPDATE_TIME_MILLIS_PREF, 0, context);
        if(lastUpdateTimeMillis == 0){
            lastUpdate = null;
        } else {
            setLastUpdateTime(lastUpdateTimeMillis, context);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative results to nearest; for example, with
     * scale 1.5, dp 3 gives 4.5+0.5=5.0, so the result is 5.
     */
    public int getPxFromDp(int dp) {
        return (int)(dp*scale + 0.5f);
    }
}
