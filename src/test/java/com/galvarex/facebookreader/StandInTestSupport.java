package com.galvarex.facebookreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.galvarex.facebookreader.model.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stub.facebook.FacebookStandIn;

/**
 * Starts the Facebook stand-in over the shipped data for each test, and resets the state that the
 * app and the SDK keep in statics.
 */
public abstract class StandInTestSupport {
	protected FacebookStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		AppSingleton app = AppSingleton.INSTANCE;
		app.clearState();
		app.currentUser = null;
		app.uidToUser = new LongSparseArray<User>();
		app.friendList = null;
		app.activeFriendList = null;
		app.bitmapMap.clear();
		app.reportedErrosSet.clear();
		app.setSqLiteOpenHelper(null);
		app.lastUpdate = null;
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		standIn = new FacebookStandIn(new File("stubs/data.json"));
	}

	@After
	public void stopStandIn() throws Exception {
		((PrivyApplication) RuntimeEnvironment.getApplication()).pollingRunnable.interrupt();
		standIn.stop();
	}

	/** Saves an access token where the SDK's session looks for one, as a past sign-in would. */
	public static void signIn(String token) {
		Context context = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 86400000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList("read_mailbox", "xmpp_login"));
		new SharedPreferencesTokenCachingStrategy(context).save(bundle);
	}

	/**
	 * Runs the main looper, its clock keeping pace with the real one, until the condition holds, for
	 * at most twenty seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
