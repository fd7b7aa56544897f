/*
 * Adapts a list of Message objects for a ListView. It works out per-message layout flags (grouping
 * by author and day, side, date header) and builds rows in one of several display modes read from
 * AppSingleton. Incoming batches pass through prepareMessages, which drops ids already seen and
 * asks the host activity to load missing author photos; that loader calls back into
 * onUserImageLoaderRefreshNeeded. Locally sent messages go in as mock entries, and appendInEnd
 * removes them when a real message with the same body arrives. In round mode, row views come from
 * per-type stacks filled by populateItemViewMap.
 */
package com.galvarex.facebookreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galvarex.facebookreader.model.Attachment;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.EmoticonsHelper;
import com.galvarex.facebookreader.util.HasStableIdListAdapter;
import com.galvarex.facebookreader.util.TimeHelper;
import com.galvarex.facebookreader.util.UserImageLoaderAsyncTask;
import com.galvarex.facebookreader.util.UserPhotosLoader;
import com.galvarex.facebookreader.view.AdvMessageListItem;
import com.galvarex.facebookreader.view.MessageListItem;
import com.galvarex.facebookreader.view.MessageListItemInt;
import com.galvarex.facebookreader.view.MessageListItemRound;
import com.galvarex.facebookreader.view.MessageListItemRound.ViewType;
import com.galvarex.facebookreader.view.SimpleMessageListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MessageListAdapter extends HasStableIdListAdapter<Message> implements UserImageLoaderAsyncTask.RefreshHandler {
	/**
	 * Opaque white; one of the two alternating backgrounds for other users' message groups in the
	 * non-round modes.
	 */
	protected static final int MSG_COLOR1 = 0xffffffff;
	/**
	 * Background for the current user's rows in the non-round modes and for every round-mode row.
	 */
	public static final int MSG_COLOR2 = Color.parseColor("#C5DCF0");
	/**
	 * Alternates with MSG_COLOR1 at each new group start of another user's messages.
	 */
	public static final int MSG_COLOR3 = Color.parseColor("#FFFFEB");

	Activity context;

	/**
	 * Index in objectList of the first mock inserted since the last clearList; null until one is
	 * added. appendInEnd scans for mocks to replace from here to the end.
	 */
	Integer firstMockPosition = null;

	/**
	 * Ids of non-mock messages already accepted by prepareMessages, used to drop duplicates from
	 * later batches; reset by clearList.
	 */
	private Set<String> loadedMsgIds = new HashSet<String>();

	private RemoveItemRunnable removeItemRunnable = new RemoveItemRunnable();

	/**
	 * Pre-built round row views per ViewType, filled by populateItemViewMap and popped by
	 * getNewMessageListItemRound.
	 */
	Map<ViewType, Stack<MessageListItemRound>> viewMap = new HashMap<ViewType, Stack<MessageListItemRound>>();
	/**
	 * Upper bound on views kept in each stack by populateItemViewMap.
	 */
	private final int MAX_STACK_SIZE = 5;

	public MessageListAdapter(Activity context) {
		super();
		this.context = context;
		setList(new ArrayList<Message>());
	}

	/**
	 * Tops up every type's stack by up to howMany views without passing MAX_STACK_SIZE. For
	 * example, a stack of 3 with howMany 4 gets min(4, 5 - 3) = 2 new views. Zero or negative
	 * howMany adds nothing.
	 */
	public void populateItemViewMap(int howMany) {
		for (ViewType type : ViewType.values()) {
			Stack<MessageListItemRound> stack = viewMap.get(type);
			if (stack == null) {
				stack = new Stack<MessageListItemRound>();
				viewMap.put(type, stack);
			}
			int howManyLaks = Math.min(howMany, MAX_STACK_SIZE - stack.size());
			if (howManyLaks > 0) {
				for (int i = 0; i < howManyLaks; i++) {
					stack.add(new MessageListItemRound(context, type));
				}
			}
		}
	}

	/**
	 * Maps four flags to one of 16 types: start and end give FULL, start alone TOP, end alone BOT,
	 * neither MID. extended picks EXT over SIMPLE, and left picks LEFT over RIGHT. Every
	 * combination yields a non-null type.
	 */
	private MessageListItemRound.ViewType getViewType(boolean extended,
			boolean start, boolean end, boolean left) {
		ViewType viewType = null;
		if (start) {
			if (end) {
				// full
				if (extended) {
					// ext
					if (left) {
						viewType = ViewType.EXT_LEFT_FULL;
					} else {
						viewType = ViewType.EXT_RIGHT_FULL;
					}
				} else {
					// simple
					if (left) {
						viewType = ViewType.SIMPLE_LEFT_FULL;
					} else {
						viewType = ViewType.SIMPLE_RIGHT_FULL;
					}
				}
			} else {
				// top
				if (extended) {
					// ext
					if (left) {
						viewType = ViewType.EXT_LEFT_TOP;
					} else {
						viewType = ViewType.EXT_RIGHT_TOP;
					}
				} else {
					// simple
					if (left) {
						viewType = ViewType.SIMPLE_LEFT_TOP;
					} else {
						viewType = ViewType.SIMPLE_RIGHT_TOP;
					}
				}
			}
		} else {
			if (end) {
				// bot
				if (extended) {
					// ext
					if (left) {
						viewType = ViewType.EXT_LEFT_BOT;
					} else {
						viewType = ViewType.EXT_RIGHT_BOT;
					}
				} else {
					// simple
					if (left) {
						viewType = ViewType.SIMPLE_LEFT_BOT;
					} else {
						viewType = ViewType.SIMPLE_RIGHT_BOT;
					}
				}
			} else {
				// mid
				if (extended) {
					// ext
					if (left) {
						viewType = ViewType.EXT_LEFT_MID;
					} else {
						viewType = ViewType.EXT_RIGHT_MID;
					}
				} else {
					// simple
					if (left) {
						viewType = ViewType.SIMPLE_LEFT_MID;
					} else {
						viewType = ViewType.SIMPLE_RIGHT_MID;
					}
				}
			}
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Round mode reports one type per ViewType so the list recycles each bubble shape
		// separately. Other modes report a single type and getView swaps row classes by instanceof
		// checks instead.
		return AppSingleton.MsgListView.ROUND
				.equals(AppSingleton.INSTANCE.msgListViewMode) ? ViewType
				.values().length : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Computing the helper fields here also stores msg.viewType and the grouping flags.
		// getRoundClusterView reads those fields without recomputing them.
		Message msg = updateHelperFields(position);
		return AppSingleton.MsgListView.ROUND
				.equals(AppSingleton.INSTANCE.msgListViewMode) && msg != null ? msg.viewType
				.ordinal() : 0;

	}

	/**
	 * Derives grouping from the neighbours and writes it onto the message. Example with A and B by
	 * user 1 and C by user 2, all on one day: for B the previous author matches, so start and
	 * showImage become false; the next author differs, so end stays true, giving a BOT type. A day
	 * change from the previous message forces start, image and date back on.
	 */
	private Message updateHelperFields(int position) {
		boolean start = true;
		boolean end = true;
		boolean left = true;
		boolean showImage = true;
		boolean showDate = false;
		Message msg = (Message) getItem(position);
		if (msg != null) {

			User author = AppSingleton.INSTANCE.uidToUser
					.get(msg.getAutorId());
			// Reference comparison with the current user object. An unknown author (null) keeps
			// the row on the left.
			if (author == AppSingleton.INSTANCE.currentUser) {
				left = false;
			}

			if (position - 1 >= 0) {
				Message prevMsg = (Message) getItem(position - 1);
				if (prevMsg.getAutorId() == msg.getAutorId()) {
					start = false;
					showImage = false;
				}

				// Checked after the author test so a day boundary always opens a new group, even
				// for the same author.
				if (!TimeHelper.isSameDay(prevMsg.getCreatedTime(),
						msg.getCreatedTime())) {
					start = true;
					showImage = true;
					showDate = true;
				}

			}

			// The last item keeps end = true by default.
			if (position + 1 < getCount()) {
				Message nextMsg = (Message) getItem(position + 1);
				if (nextMsg != null) {
					if (!TimeHelper.isSameDay(nextMsg.getCreatedTime(),
							msg.getCreatedTime())) {
						end = true;
					} else if (nextMsg.getAutorId() != msg.getAutorId()) {
						end = true;
					} else {
						end = false;
					}
				}
			}

			msg.start = start;
			msg.end = end;
			// The first message always gets a date header and the extended layout.
			msg.showDate = showDate || msg.isFirst;
			msg.left = left;
			msg.showImage = showImage;
			msg.extended = showDate || msg.hasAttachment() || msg.isFirst;

			msg.viewType = getViewType(msg.extended, start, end, left);

		}
		return msg;
	}

	/**
	 * Turns the stump into the current user's unsent message, timestamped now with id
	 * "MOCK"+mockId, then appends it on the UI thread. Requires currentUser to be set. Does
	 * nothing when context is null.
	 */
	public void insertNewMessageStump(final Message msgMock) {
		if (context != null) {
			msgMock.setAutorId(AppSingleton.INSTANCE.currentUser.uid);
			msgMock.setCreatedTime(new Date());
			msgMock.setHasAttachment(false);
			msgMock.setInDB(false);
			msgMock.setMessageId("MOCK" + msgMock.mockId);
			msgMock.isMock = true;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					objectList.add(msgMock);
					notifyDataSetChanged();
					if (firstMockPosition == null) {
						// Records only the first mock; later mocks lie after it, so the scan in
						// appendInEnd still reaches them.
						firstMockPosition = objectList.size() - 1;
					}
				}
			});
		}
	}

	public void insertNewMessageStump(String message, int mockId) {
	}

	/**
	 * With mock false, scans from the end for the newest non-mock message and returns null if
	 * there is none. With mock true, returns the last element whatever it is, so the list must not
	 * be empty.
	 */
	public Message getLastMessage(boolean mock) {
		if (mock == false) {
			Message message = null;
			for (int i = objectList.size() - 1; i >= 0; i--) {
				message = objectList.get(i);
				if (!message.isMock)
					return message;
			}

			return null;
		} else {
			return objectList.get(objectList.size() - 1);
		}
	}

	/**
	 * Returns null for an empty list, or when mock is false and every entry is a mock.
	 */
	public Message getFirstMessage(boolean mock) {
		Message message = null;
		if (!objectList.isEmpty()) {
			if (mock == false) {
				for (int i = 0; i < objectList.size(); i++) {
					Message candidate = objectList.get(i);
					if (!candidate.isMock)
						return candidate;
				}

			} else {
				message = objectList.get(0);
			}
		}

		return message;
	}

	/**
	 * Deduplication runs on the calling thread and mutates the passed list. Only the front
	 * insertion is posted to the UI thread, so ids are recorded even if context is null and
	 * nothing is inserted.
	 */
	public void appendInFrontOnUiThread(final List<Message> list) {
		prepareMessages(list);
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					objectList.addAll(0, list);
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void appendInFront(List<Message> list) {
		prepareMessages(list);
		if (AppSingleton.INSTANCE.debugMode) {
			for (Message message : list) {
				Log.d("appended in front", message.getBody());
			}
		}
		objectList.addAll(0, list);
		notifyDataSetChanged();
	}

	// Drops already loaded messages from the list and requests missing author photos.
	private void prepareMessages(List<Message> list) {
		// The list must support Iterator.remove. Example: an incoming [x, y, x] with nothing seen
		// before keeps x and y and removes the second x. Mocks are kept but their ids are not
		// recorded.
		Iterator<Message> iter = list.iterator();
		List<User> usersToLoadPhotos = null;
		while (iter.hasNext()) {
			Message message = iter.next();
			if (!loadedMsgIds.contains(message.getMessageId())) {
				if (!message.isMock) {
					loadedMsgIds.add(message.getMessageId());

					User author = AppSingleton.INSTANCE.uidToUser.get(message
							.getAutorId());
					if (author != null && author.getBitmap() == null) {
						if (usersToLoadPhotos == null) {
							usersToLoadPhotos = new ArrayList<User>();
						}
						// An author with no bitmap is added once per message, so it can appear
						// several times in the request.
						usersToLoadPhotos.add(author);
					}
				}

			} else {
				iter.remove();
			}
		}
		if (usersToLoadPhotos != null && !usersToLoadPhotos.isEmpty()) {
			// The context must implement UserPhotosLoader, or this cast throws ClassCastException.
			UserPhotosLoader activity = (UserPhotosLoader) context;
			activity.loadUserPhotos(usersToLoadPhotos, this);
		}
	}

	@Override
	public void appendInEnd(final List<Message> list, final boolean reverse) {
		if (context != null) {
			prepareMessages(list);
			if (reverse) {
				Collections.reverse(list);
			}

			// remove mock messages whose body matches a newly arrived message
			if (firstMockPosition != null
					&& firstMockPosition < objectList.size()) {
				// Each new message can consume at most one mock and each mock is matched at most
				// once. The matched new message is still appended below; only the mock leaves
				// objectList, through the subList iterator. Example: mocks "hi" and "ok" with a
				// new batch ["ok"] remove mock "ok", keep "hi" and append the real "ok".
				Set<Message> notUsedNewMsgs = new HashSet<Message>(list);
				List<Message> mockCandidates = objectList.subList(
						firstMockPosition, objectList.size());
				for (Iterator<Message> mockCandidatesIter = mockCandidates
						.iterator(); mockCandidatesIter
						.hasNext() && notUsedNewMsgs.size() != 0;) {
					Message old = mockCandidatesIter.next();
					if (old.isMock) {
						Log.i("mock", "Mock: old:'" + old.getBody() + "'");
						for (Iterator<Message> newIter = notUsedNewMsgs
								.iterator(); newIter.hasNext();) {
							Message newMsg = newIter.next();
							Log.i("mock", "Mock: newMsg:'" + newMsg.getBody()
									+ "'");
							// Exact, case-sensitive body match; the new message's body must be
							// non-null.
							if (newMsg.getBody().equals(old.getBody())) {
								mockCandidatesIter.remove();
								newIter.remove();
								break;
							}
						}
					}
				}
			}

			objectList.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * A new runnable per call, so each pending removal keeps its own position. Bounds are checked
	 * when it runs on the UI thread, and out-of-range positions are ignored.
	 */
	public void removeItem(int position) {
		if (context != null) {
			removeItemRunnable = new RemoveItemRunnable();
			removeItemRunnable.setPosition(position);
			context.runOnUiThread(removeItemRunnable);
		}
	}

	class RemoveItemRunnable implements Runnable {
		int position = -1;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			if (position >= 0 && objectList.size() > position) {
				objectList.remove(position);
				notifyDataSetChanged();
			}

		}
	}

	/**
	 * Appends on whatever thread runs it, skipping prepareMessages, so no deduplication happens. A
	 * null or empty collection is a no-op.
	 */
	class AddAllRunnable implements Runnable {
		Collection<Message> messages = null;

		public void setMessages(Collection<Message> messages) {
			this.messages = messages;
		}

		@Override
		public void run() {

			if (messages != null && messages.size() != 0) {
				objectList.addAll(messages);
				notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onUserImageLoaderRefreshNeeded() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void clearList() {
		super.clearList();
		loadedMsgIds.clear();
		firstMockPosition = null;
	}

	private View getRoundClusterView(int position, View convertView,
			ViewGroup parent) {
		Message msg = (Message) getItem(position);

		Message prevMsg = null;

		if (position - 1 >= 0) {
			prevMsg = (Message) getItem(position - 1);
		}
		Message nextMsg = null;
		if (position + 1 < getCount()) {
			nextMsg = (Message) getItem(position + 1);
		}

		boolean start = msg.start;
		boolean end = msg.end;
		boolean showImage = msg.showImage;
		boolean showDate = msg.showDate;
		boolean showAttachmentImage = false;
		if (msg.hasAttachment()) {
			showAttachmentImage = true;
		}
		ViewType viewType = msg.viewType;

		// Starting value only. The branches below override it: group starts and middles compare
		// with the next message, and group ends always show the time.
		boolean showTime = prevMsg == null
				|| !TimeHelper.isSameTime(prevMsg.getCreatedTime(),
						msg.getCreatedTime());
		MessageListItemRound messageListItem = null;
		if (convertView == null
				|| !(convertView instanceof MessageListItemRound)) {
			// new view
			messageListItem = getNewMessageListItemRound(viewType);

		} else {
			// old view, only update
			messageListItem = (MessageListItemRound) convertView;
			// A recycled view of another shape is not converted; a pooled or new view of the right
			// type replaces it.
			if (viewType != messageListItem.type) {
				messageListItem = getNewMessageListItemRound(viewType);
			}
			// Skips rebinding only when the view already shows this same message and it has no
			// attachment and is not a mock. Attachment and mock rows are always rebound.
			if (msg.hasAttachment() || msg.isMock
					|| !msg.getMessageId().equalsIgnoreCase(
							messageListItem.getMessageId())) {
				// update
			} else {
				return convertView;
			}

		}
		convertView = messageListItem;
		messageListItem.setMessageId(msg.getMessageId());
		User author = AppSingleton.INSTANCE.uidToUser
				.get(msg.getAutorId());
		String username = "Unknown user";
		if (author != null) {
			username = author.name;
			// With showImage false the old bitmap stays on a reused view; showImage(false) further
			// down hides it.
			if (showImage)
				messageListItem.setImageBitmap(author.getBitmap());
		}

		if (start) {
			if (nextMsg != null) {
				showTime = !TimeHelper.isSameTime(nextMsg.getCreatedTime(),
						msg.getCreatedTime());
			}
			messageListItem.showUsername(username);
		} else if (end) {
			showTime = true;
			messageListItem.showUsername(null);
		} else {
			if (nextMsg != null) {
				showTime = !TimeHelper.isSameTime(nextMsg.getCreatedTime(),
						msg.getCreatedTime());
			}
			messageListItem.showUsername(null);
		}

		Spannable content = EmoticonsHelper.getSmiledText(context,
				msg.getBody());

		// Uses the first attachment's bitmap when loaded; otherwise calls
		// showAttachmentImage(true), also when the attachment list is null or empty.
		if (showAttachmentImage) {
			if (msg.getAttachment() != null
					&& msg.getAttachment().size() > 0) {
				Attachment attachment = msg.getAttachment().get(0);
				Bitmap bitmap = attachment.getBitmap();
				Log.v("attach", "get View showAttachmentImage " + bitmap + " "
						+ msg.getBody());
				if (bitmap != null) {
					messageListItem.showAttachmentImage(bitmap);
				} else {
					messageListItem.showAttachmentImage(true);
				}
			} else {
				messageListItem.showAttachmentImage(true);
			}
		} else {
			messageListItem.showAttachmentImage(false);
		}

		messageListItem.setIsMock(msg.isMock, msg.isError);

		messageListItem.setText(content);

		messageListItem.showImage(showImage);

		if (showDate) {
			messageListItem.setTopTimeText(TimeHelper.getDateTimeString(msg
					.getCreatedTime()));
		} else {
			messageListItem.setTopTimeText(null);
		}

		if (showTime) {
			messageListItem.setCreatedTimeText(TimeHelper
					.getHourTimeString(msg.getCreatedTime()));
		} else {
			messageListItem.setCreatedTimeText(null);
		}
		convertView.setBackgroundColor(MessageListAdapter.MSG_COLOR2);
		// Re-measures the bubble after its content changed.
		messageListItem.mainLayout.requestLayout();

		return convertView;
	}

	/**
	 * Pops a pooled view when one exists for the type, otherwise inflates a new one. Popped views
	 * are not pushed back.
	 */
	private MessageListItemRound getNewMessageListItemRound(ViewType viewType) {

		MessageListItemRound messageListItem;
		Stack<MessageListItemRound> stack = viewMap.get(viewType);
		if (stack == null || stack.isEmpty()) {
			Log.i("view", "new null");
			messageListItem = new MessageListItemRound(context, viewType);
		} else {
			Log.i("view", "new null from stack");
			messageListItem = stack.pop();
		}

		return messageListItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (AppSingleton.MsgListView.ROUND
				.equals(AppSingleton.INSTANCE.msgListViewMode)) {
			view = getRoundClusterView(position, convertView, parent);
		} else {
			// Non-round modes recompute the flags here instead of relying on getItemViewType.
			Message msg = updateHelperFields(position);

			boolean showDate = msg.showDate;
			boolean showAttachmentImage = msg.hasAttachment();
			boolean start = msg.start;

			boolean advanced = msg.extended;

			boolean showImage = msg.showImage;

			Message prevMsg = null;
			if ((position - 1) >= 0) {
				prevMsg = (Message) getItem(position - 1);
			}

			if (AppSingleton.MsgListView.USER_NAME
					.equals(AppSingleton.INSTANCE.msgListViewMode)) {
				showImage = false;
			}

			MessageListItemInt messageListItem = null;

			// USER_NAME mode always uses SimpleMessageListItem; otherwise extended rows use
			// AdvMessageListItem and the rest use MessageListItem. A recycled view is kept only if
			// it is already the required class.
			if (convertView == null) {
				if (AppSingleton.MsgListView.USER_NAME
						.equals(AppSingleton.INSTANCE.msgListViewMode)) {
					messageListItem = new SimpleMessageListItem(context);
				} else if (advanced) {
					messageListItem = new AdvMessageListItem(context);
				} else {
					messageListItem = new MessageListItem(context);
				}

			} else {
				if (AppSingleton.MsgListView.USER_NAME
						.equals(AppSingleton.INSTANCE.msgListViewMode)) {
					if (!(convertView instanceof SimpleMessageListItem)) {
						messageListItem = new SimpleMessageListItem(context);
					} else {
						messageListItem = (MessageListItemInt) convertView;
					}
				} else {
					if (advanced) {
						if (!(convertView instanceof AdvMessageListItem)) {
							messageListItem = new AdvMessageListItem(context);
						} else {
							messageListItem = (MessageListItemInt) convertView;
						}

					} else {
						if (!(convertView instanceof MessageListItem)) {
							messageListItem = new MessageListItem(context);
						} else {
							messageListItem = (MessageListItemInt) convertView;
						}

					}
				}

			}
			view = (View) messageListItem;

			messageListItem.setMessageId(msg.getMessageId());

			User author = AppSingleton.INSTANCE.uidToUser
					.get(msg.getAutorId());

			String username = "Unknown user";
			if (author != null) {
				username = author.name;
				if (showImage)
					messageListItem.setImageBitmap(author.getBitmap());
			}
			Spannable content = EmoticonsHelper.getSmiledText(context,
					msg.getBody());
			if (start) {
				messageListItem.showUsername(username);
			} else {
				messageListItem.showUsername(null);
			}

			if (showAttachmentImage) {
				if (msg.getAttachment() != null
						&& msg.getAttachment().size() > 0) {
					Attachment attachment = msg.getAttachment().get(0);
					Bitmap bitmap = attachment.getBitmap();
					Log.v("attach", "get View showAttachmentImage " + bitmap
							+ " " + msg.getBody());
					if (bitmap != null) {
						messageListItem.showAttachmentImage(bitmap);
					} else {
						messageListItem.showAttachmentImage(true);
					}
				} else {
					messageListItem.showAttachmentImage(true);
				}
			} else {
				messageListItem.showAttachmentImage(false);
			}

			messageListItem.setIsMock(msg.isMock, msg.isError);

			messageListItem.setText(content);

			messageListItem.showImage(showImage);

			// Extended rows show only the date header. Plain rows show the hour when there is no
			// previous message, when the time differs from it, or when the previous one has an
			// attachment.
			if (advanced) {
				Log.v("MessageListFragment", "advanced");
				if (showDate) {
					Log.v("MessageListFragment", "showDate");
					messageListItem.setTopTimeText(TimeHelper
							.getDateTimeString(msg.getCreatedTime()));
				} else {
					messageListItem.setTopTimeText(null);
				}
			} else {
				boolean showTime = prevMsg == null
						|| !TimeHelper.isSameTime(prevMsg.getCreatedTime(),
								msg.getCreatedTime());
				// prevMsg is non-null here because the first operand is true whenever it is null.
				showTime = showTime || prevMsg.hasAttachment();
				if (showTime) {
					messageListItem.setCreatedTimeText(TimeHelper
							.getHourTimeString(msg.getCreatedTime()));
				} else {
					messageListItem.setCreatedTimeText(null);
				}
				messageListItem.setTopTimeText(null);
			}

			// Other users' rows alternate colours per group and store the colour on the Message so
			// the next row can read it. Example: the first start with no previous row gets COLOR1,
			// the next group start gets COLOR3, then COLOR1 again. Continuation rows copy the
			// previous colour, or COLOR1 if it is still 0. Current-user rows never set
			// backgroundColor.
			if (author == AppSingleton.INSTANCE.currentUser) {
				view.setBackgroundColor(MSG_COLOR2);
			} else {
				if (start) {

					if (prevMsg == null) {
						msg.backgroundColor = MSG_COLOR1;
					} else {
						if (prevMsg.backgroundColor == MSG_COLOR1) {
							msg.backgroundColor = MSG_COLOR3;
						} else {
							msg.backgroundColor = MSG_COLOR1;
						}
					}
				} else {
					if (prevMsg.backgroundColor == 0) {
						msg.backgroundColor = MSG_COLOR1;
					} else {
						msg.backgroundColor = prevMsg.backgroundColor;
					}
				}
				view.setBackgroundColor(msg.backgroundColor);
			}

		}

		return view;
	}

}
