// Stand-in for Facebook's servers (see README.md): the in-memory data behind the FQL and chat
// stand-ins, loaded from a JSON data file (stubs/data.json).
package stub.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
	public final Map<String, Long> tokens = new LinkedHashMap<String, Long>();
	public final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	final List<long[]> friends = new ArrayList<long[]>();
	/** thread_id -> {thread_id, folder_id, recipients, subject, unseen_by} */
	public final Map<Long, JSONObject> threads = new LinkedHashMap<Long, JSONObject>();
	/** thread_id -> messages, oldest first */
	final Map<Long, List<JSONObject>> messages = new LinkedHashMap<Long, List<JSONObject>>();
	private long nextThreadId = 1;

	public Store(File dataFile) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONObject tokenObject = data.getJSONObject("tokens");
		for (Iterator<String> keys = tokenObject.keys(); keys.hasNext();) {
			String token = keys.next();
			tokens.put(token, tokenObject.getLong(token));
		}
		JSONArray array = data.getJSONArray("users");
		for (int i = 0; i < array.length(); i++) {
			users.put(array.getJSONObject(i).getLong("uid"), array.getJSONObject(i));
		}
		array = data.getJSONArray("friends");
		for (int i = 0; i < array.length(); i++) {
			friends.add(new long[] { array.getJSONArray(i).getLong(0), array.getJSONArray(i).getLong(1) });
		}
		array = data.getJSONArray("threads");
		for (int i = 0; i < array.length(); i++) {
			JSONObject thread = array.getJSONObject(i);
			long id = thread.getLong("thread_id");
			threads.put(id, thread);
			messages.put(id, new ArrayList<JSONObject>());
			nextThreadId = Math.max(nextThreadId, id + 1);
		}
		array = data.getJSONArray("messages");
		for (int i = 0; i < array.length(); i++) {
			JSONObject message = array.getJSONObject(i);
			addMessage(message.getLong("thread_id"), message.getLong("author_id"), message.getLong("created_time"),
					message.getString("body"), message.optJSONObject("attachment"));
		}
	}

	public synchronized Long uidForToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	/**
	 * Stores a message as the next of its thread; its id is "thread_n".
	 */
	synchronized JSONObject addMessage(long threadId, long authorId, long createdTime, String body, JSONObject attachment)
			throws JSONException {
		List<JSONObject> list = messages.get(threadId);
		JSONObject message = new JSONObject();
		message.put("message_id", threadId + "_" + (list.size() + 1));
		message.put("thread_id", String.valueOf(threadId));
		message.put("author_id", authorId);
		message.put("created_time", createdTime);
		message.put("body", body);
		message.put("source", 0);
		message.put("attachment", attachment != null ? attachment : new JSONArray());
		list.add(message);
		return message;
	}

	/**
	 * A chat message from one user to another: goes into their one-to-one thread, made when there
	 * is none, which the receiver has then not seen.
	 */
	public synchronized JSONObject chat(long from, long to, String body) throws JSONException {
		Long threadId = null;
		for (JSONObject thread : threads.values()) {
			Set<Long> recipients = longs(thread.getJSONArray("recipients"));
			if (recipients.size() == 2 && recipients.contains(from) && recipients.contains(to)) {
				threadId = thread.getLong("thread_id");
			}
		}
		if (threadId == null) {
			threadId = nextThreadId++;
			JSONObject thread = new JSONObject();
			thread.put("thread_id", threadId);
			thread.put("folder_id", 0);
			thread.put("recipients", new JSONArray().put(from).put(to));
			thread.put("subject", "");
			threads.put(threadId, thread);
			messages.put(threadId, new ArrayList<JSONObject>());
		}
		threads.get(threadId).put("unseen_by", new JSONArray().put(to));
		List<JSONObject> list = messages.get(threadId);
		long now = System.currentTimeMillis() / 1000L;
		long last = list.isEmpty() ? 0 : list.get(list.size() - 1).getLong("created_time");
		return addMessage(threadId, from, Math.max(now, last + 1), body, null);
	}

	/**
	 * Rows of an FQL table as the viewer sees them.
	 */
	synchronized List<JSONObject> rows(String table, long viewer) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if ("user".equals(table)) {
			rows.addAll(users.values());
		} else if ("friend".equals(table)) {
			for (long[] pair : friends) {
				rows.add(new JSONObject().put("uid1", pair[0]).put("uid2", pair[1]));
				rows.add(new JSONObject().put("uid1", pair[1]).put("uid2", pair[0]));
			}
		} else if ("thread".equals(table) || "mailbox_folder".equals(table)) {
			int unread = 0;
			for (JSONObject thread : threads.values()) {
				if (longs(thread.getJSONArray("recipients")).contains(viewer)) {
					JSONObject row = threadRow(thread, viewer);
					unread += row.getInt("unread") > 0 ? 1 : 0;
					rows.add(row);
				}
			}
			if ("mailbox_folder".equals(table)) {
				// The mailbox_folder table here has just this one Inbox row with folder_id 0,
				// while Facebook's table also listed the other mailbox folders, such as Outbox.
				JSONObject folder = new JSONObject().put("folder_id", 0).put("name", "Inbox").put("viewer_id", viewer)
						.put("total_count", rows.size()).put("unread_count", unread);
				rows.clear();
				rows.add(folder);
			}
		} else if ("message".equals(table)) {
			for (JSONObject thread : threads.values()) {
				if (longs(thread.getJSONArray("recipients")).contains(viewer)) {
					rows.addAll(messages.get(thread.getLong("thread_id")));
				}
			}
		} else {
			// Only the user, friend, thread, message and mailbox_folder tables exist here. Fql
			// turns this exception into parse error 601 for any other FQL table.
			throw new IllegalArgumentException("unknown table " + table);
		}
		return rows;
	}

	/**
	 * A thread's columns, the derived ones from its messages: snippet, authors, time, counts.
	 */
	private JSONObject threadRow(JSONObject thread, long viewer) throws JSONException {
		long threadId = thread.getLong("thread_id");
		List<JSONObject> list = messages.get(threadId);
		JSONArray recipients = thread.getJSONArray("recipients");
		Set<Long> authors = new LinkedHashSet<Long>();
		int unread = 0;
		for (int i = list.size() - 1; i >= 0; i--) {
			authors.add(list.get(i).getLong("author_id"));
		}
		boolean unseen = thread.has("unseen_by") && longs(thread.getJSONArray("unseen_by")).contains(viewer);
		for (int i = list.size() - 1; unseen && i >= 0 && list.get(i).getLong("author_id") != viewer; i--) {
			unread++;
		}
		JSONObject last = list.isEmpty() ? null : list.get(list.size() - 1);
		JSONObject row = new JSONObject();
		row.put("thread_id", String.valueOf(threadId));
		row.put("folder_id", thread.optLong("folder_id"));
		row.put("message_count", list.size());
		row.put("object_id", 0);
		row.put("originator", recipients.getLong(0));
		row.put("parent_message_id", 0);
		row.put("parent_thread_id", 0);
		row.put("recent_authors", new JSONArray(authors));
		row.put("recipients", recipients);
		row.put("snippet", last == null ? "" : last.getString("body"));
		row.put("snippet_author", last == null ? 0 : last.getLong("author_id"));
		row.put("subject", thread.optString("subject"));
		row.put("unread", String.valueOf(unread));
		row.put("unseen", unseen ? "1" : "0");
		row.put("updated_time", last == null ? 0 : last.getLong("created_time"));
		row.put("viewer_id", String.valueOf(viewer));
		return row;
	}

	static Set<Long> longs(JSONArray array) throws JSONException {
		Set<Long> set = new LinkedHashSet<Long>();
		for (int i = 0; i < array.length(); i++) {
			set.add(array.getLong(i));
		}
		return set;
	}
}
