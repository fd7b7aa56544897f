package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.facebookreader.chat.v2.FbChat;
import com.galvarex.facebookreader.chat.v2.SASLXFacebookPlatformMechanism;
import com.galvarex.facebookreader.model.Message;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTestSupport {

	private static Message lastMessage(MessageListFragment fragment) {
		return fragment.msgListAdapter.getCount() == 0 ? new Message("") : fragment.msgListAdapter.getLastMessage(true);
	}

	private static void send(ThreadActivity activity, String text) {
		((EditText) activity.findViewById(R.id.messageEditText)).setText(text);
		activity.findViewById(R.id.sendMessageButton).performClick();
	}

	private static ThreadActivity openThreadAndStartChat(long threadId) throws Exception {
		final MessageListFragment fragment = ThreadActivityTest.openThreadAndLoad(threadId, MessageListFragment.MSG_FETCH_LIMIT);
		ThreadActivity activity = (ThreadActivity) fragment.getActivity();
		final TextView status = (TextView) activity.findViewById(R.id.threadStatusInfo);
		shadowOf(activity).clickMenuItem(R.id.thread_start_chat);
		assertEquals("connecting to chat…", status.getText().toString());
		waitFor(() -> "connected to chat".equals(status.getText().toString()));
		assertTrue(ThreadActivityTest.menu(activity).findItem(R.id.thread_end_chat).isVisible());
		return activity;
	}

	private static XMPPConnection login(String token) throws XMPPException {
		SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("chat.facebook.com", 5222));
		connection.connect();
		connection.login("100000000000000", token);
		return connection;
	}

	@Test
	public void sendShowsAStubThatTheStoredMessageReplaces() throws Exception {
		ThreadActivity activity = openThreadAndStartChat(2001);
		final MessageListFragment fragment = ThreadActivityTest.fragment(activity);
		send(activity, "Hello Anna");
		assertTrue(lastMessage(fragment).isMock);
		assertEquals("Hello Anna", lastMessage(fragment).getBody());
		waitFor(() -> !lastMessage(fragment).isMock && "Hello Anna".equals(lastMessage(fragment).getBody()));
		assertEquals(MessageListFragment.MSG_FETCH_LIMIT + 1, fragment.msgListAdapter.getCount());

		final FbChat chat = ReflectionHelpers.getField(activity, "chat");
		final XMPPConnection first = ReflectionHelpers.getField(chat, "xmpp");
		assertTrue(first.isSecureConnection());
		chat.connectToChat(true);
		waitFor(() -> ReflectionHelpers.getField(chat, "xmpp") != first && chat.isConnected());
		assertFalse(first.isConnected());

		final TextView status = (TextView) activity.findViewById(R.id.threadStatusInfo);
		shadowOf(activity).clickMenuItem(R.id.thread_end_chat);
		waitFor(() -> "disconnected from chat".equals(status.getText().toString()));
	}

	@Test
	public void sendingWhileNotConnectedConnectsFirst() throws Exception {
		final MessageListFragment fragment = ThreadActivityTest.openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		send((ThreadActivity) fragment.getActivity(), "Are you coming?");
		waitFor(() -> !lastMessage(fragment).isMock && "Are you coming?".equals(lastMessage(fragment).getBody()));
	}

	@Test
	public void aMessageFromAnotherUserIsFetched() throws Exception {
		final MessageListFragment fragment = ThreadActivityTest.fragment(openThreadAndStartChat(2001));
		XMPPConnection anna = login("TOKEN-1002");
		anna.getChatManager().createChat("-1001@chat.facebook.com", null).sendMessage("Are you there?");
		waitFor(() -> "Are you there?".equals(lastMessage(fragment).getBody()));
		anna.disconnect();
	}

	@Test
	public void aRefusedLoginShowsTheFailureAndAFailedSendCanBeResent() throws Exception {
		final MessageListFragment fragment = ThreadActivityTest.openThreadAndLoad(2001, MessageListFragment.MSG_FETCH_LIMIT);
		ThreadActivity activity = (ThreadActivity) fragment.getActivity();
		final TextView status = (TextView) activity.findViewById(R.id.threadStatusInfo);
		String token = "TOKEN-1001";
		long uid = standIn.store.uidForToken(token);
		standIn.store.tokens.remove(token);
		send(activity, "Hello");
		waitFor(() -> lastMessage(fragment).isError);
		assertTrue(status.getText().toString().startsWith("not sent (Hello"));
		assertTrue(activity.findViewById(R.id.sendMessageButton).isEnabled());
		assertTrue(ThreadActivityTest.menu(activity).findItem(R.id.thread_start_chat).isVisible());

		standIn.store.tokens.put(token, uid);
		shadowOf(activity).clickMenuItem(R.id.thread_start_chat);
		waitFor(() -> "connected to chat".equals(status.getText().toString()));
		send(activity, "Hello again");
		final Message stub = lastMessage(fragment);
		activity.onMessageSendingFailed(stub);
		waitFor(() -> status.getText().toString().startsWith("not sent (Hello again"));
		assertTrue(stub.isError);
		fragment.onListItemClick(fragment.getListView(), null, fragment.msgListAdapter.getCount() - 1, 0);
		waitFor(() -> fragment.msgListAdapter.getItem(fragment.msgListAdapter.getCount() - 1) != stub);
		waitFor(() -> !lastMessage(fragment).isMock && "Hello again".equals(lastMessage(fragment).getBody()));
	}

	@Test
	public void groupThreadsHideTheChatPanel() throws Exception {
		ThreadActivity activity = ThreadActivityTest.openThread(2002);
		assertEquals(View.GONE, activity.findViewById(R.id.chatPanel).getVisibility());
		assertFalse(ThreadActivityTest.menu(activity).findItem(R.id.thread_start_chat).isVisible());
	}

	@Test
	public void aNewConversationSwapsInTheThreadThatTheFirstMessageMade() throws Exception {
		FriendsActivity friends = FriendsTest.openFriends();
		final ListView list = (ListView) friends.findViewById(android.R.id.list);
		list.performItemClick(null, FriendsTest.position(list, "Dan Evans"), 0);
		Intent intent = shadowOf(friends).getNextStartedActivity();
		final ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		assertTrue(activity.currentThread.isMock());
		assertEquals("Dan Evans", activity.getActionBar().getTitle());

		send(activity, "Hi Dan");
		waitFor(() -> !activity.currentThread.isMock());
		assertEquals(1, activity.currentThread.getMessageCount().longValue());
		final MessageListFragment fragment = ThreadActivityTest.fragment(activity);
		waitFor(() -> !lastMessage(fragment).isMock && "Hi Dan".equals(lastMessage(fragment).getBody()));
	}

	@Test
	public void anUnknownTokenIsRefused() throws Exception {
		try {
			login("NO-SUCH-TOKEN");
			throw new AssertionError("logged in");
		} catch (XMPPException expected) {
			// refused
		}
	}
}
