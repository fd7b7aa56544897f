package com.galvarex.facebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvarex.facebookreader.chat.v2.SASLXFacebookPlatformMechanism;
import com.galvarex.facebookreader.model.Message;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTestSupport {

	private static Message lastMessage(MessageListFragment fragment) {
		return fragment.msgListAdapter.getLastMessage(true);
	}

	private static MessageListFragment fragment(ThreadActivity activity) {
		return (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.msgList);
	}

	@Test
	public void startChatThenSendReplacesTheStubWithTheStoredMessage() throws Exception {
		ThreadActivity activity = ThreadActivityTest.openThread(2001);
		final MessageListFragment fragment = fragment(activity);
		final TextView status = (TextView) activity.findViewById(R.id.threadStatusInfo);
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT);
		shadowOf(activity).clickMenuItem(R.id.thread_start_chat);
		waitFor(() -> "connected to chat".equals(status.getText().toString()));

		((EditText) activity.findViewById(R.id.messageEditText)).setText("Hello Anna");
		activity.findViewById(R.id.sendMessageButton).performClick();
		assertEquals("Hello Anna", lastMessage(fragment).getBody());
		waitFor(() -> !lastMessage(fragment).isMock && "Hello Anna".equals(lastMessage(fragment).getBody()));
		assertEquals(MessageListFragment.MSG_FETCH_LIMIT + 1, fragment.msgListAdapter.getCount());
	}

	@Test
	public void aMessageFromAnotherUserIsFetched() throws Exception {
		ThreadActivity activity = ThreadActivityTest.openThread(2001);
		final MessageListFragment fragment = fragment(activity);
		final TextView status = (TextView) activity.findViewById(R.id.threadStatusInfo);
		waitFor(() -> fragment.msgListAdapter.getCount() == MessageListFragment.MSG_FETCH_LIMIT);
		shadowOf(activity).clickMenuItem(R.id.thread_start_chat);
		waitFor(() -> "connected to chat".equals(status.getText().toString()));

		XMPPConnection anna = new XMPPConnection(new ConnectionConfiguration("chat.facebook.com", 5222));
		SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);
		anna.connect();
		anna.login("app", "TOKEN-1002");
		anna.getChatManager().createChat("-1001@chat.facebook.com", null).sendMessage("Are you there?");
		waitFor(() -> "Are you there?".equals(lastMessage(fragment).getBody()));
		anna.disconnect();
	}

	@Test
	public void groupThreadsHideTheChatPanel() throws Exception {
		ThreadActivity activity = ThreadActivityTest.openThread(2002);
		assertEquals(View.GONE, activity.findViewById(R.id.chatPanel).getVisibility());
		assertFalse(ThreadActivityTest.menu(activity).findItem(R.id.thread_start_chat).isVisible());
	}
}
