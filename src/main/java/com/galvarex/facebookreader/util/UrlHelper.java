package com.galvarex.facebookreader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.util.Patterns;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.view.ClickableUrlSpan;

import java.util.regex.Matcher;

public class UrlHelper {

	/**
	 * True when a network is connected; also records whether it is Wi-Fi.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		AppSingleton.INSTANCE.isOnWifi = online && info.getType() == ConnectivityManager.TYPE_WIFI;
		return online;
	}

	/**
	 * Marks each web address in the text with a ClickableUrlSpan that calls the handler.
	 */
	public static void addUrls(Context context, Spannable spannable, ClickableUrlSpan.UrlClickHandler handler) {
		Matcher matcher = Patterns.WEB_URL.matcher(spannable);
		while (matcher.find()) {
			String url = matcher.group();
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			ClickableUrlSpan span = new ClickableUrlSpan(url);
			span.setHandler(handler);
			spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
