/*
 * Holds folder 0's name, total count, unread count and viewer id, read from the first row of a
 * mailbox_folder query result. Both the Response constructor and constructFromJSONArray use only
 * row 0. An empty result makes getJSONObject(0) throw JSONException.
 */
package com.galvarex.facebookreader.model;

import android.util.Log;

import com.facebook.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class Mailbox {
	public String name;
	public Integer totalCount;
	public Integer unreadCount;
	public long viewerId;
	
	public final static String FQL = "SELECT name, total_count, unread_count, viewer_id " +
			"FROM mailbox_folder WHERE folder_id = 0";
	
	public Mailbox() {
	}
	
	public Mailbox(Response response) throws JSONException {
		JSONArray data = (JSONArray)response.getGraphObject().getProperty("data");
		// Logs the raw result array at verbose level before parsing.
		Log.v("data",data.toString());
		
		// viewer_id is read as a string and parsed here, while constructFromJSONArray reads it
		// with getLong.
		viewerId = Long.parseLong(data.getJSONObject(0).getString("viewer_id"));
		unreadCount = Integer.parseInt(data.getJSONObject(0).getString("unread_count"));
		totalCount = Integer.parseInt(data.getJSONObject(0).getString("total_count"));
		name = data.getJSONObject(0).getString("name");
	}
	
	public static Mailbox constructFromJSONArray(JSONArray data) throws JSONException {
		Mailbox mailbox = new Mailbox();
		mailbox.viewerId = data.getJSONObject(0).getLong("viewer_id");
		mailbox.unreadCount = Integer.parseInt(data.getJSONObject(0).getString("unread_count"));
		mailbox.totalCount = Integer.parseInt(data.getJSONObject(0).getString("total_count"));
		mailbox.name = data.getJSONObject(0).getString("name");
		return mailbox;
	}
}
