/*
 * Wraps a Smack XMPP connection to the Facebook chat server: it logs in with the active Facebook
 * session's app id and access token, sends and receives chat messages, and forwards events to
 * registered ChatChangeHandler listeners. The public entry points connectToChat,
 * connectAndSendMessage and disconnect each hand their network work to an AsyncTask.
 * doLoginAndSend builds the connection and registers FbChat as connection listener and as message
 * listener on chats, so Smack callbacks drive the handlers. All handlers live in one shared set
 * and are called directly from the background task or Smack callback that raises each event.
 */
package com.galvarex.facebookreader.chat.v2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.facebook.Session;
import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class FbChat implements MessageListener, ConnectionListener {
    private final static String DEBUG_TAG = "chat";
    private boolean test=false;

    private XMPPConnection xmpp;

    /**
     * Listeners for every chat event; being a HashSet, registering the same handler twice keeps
     * one entry.
     */
    private Set<ChatChangeHandler> messageSendHandlers = new HashSet<ChatChangeHandler>();

    private java.util.Random random = new java.util.Random();

    /**
     * Runs SmackAndroid.init before any connection can be built.
     */
    public FbChat(Activity context){
        init(context);
    }

    public void registerMessageSendHandler(ChatChangeHandler handler){
        messageSendHandlers.add(handler);
    }

    public void init(Context context) {
        SmackAndroid.init(context);
    }

    /**
     * Logs in on a background task: with disconnectIfConnected true it always builds a fresh
     * connection, otherwise only when not already connected.
     */
    public void connectToChat(boolean disconnectIfConnected){
        new ConnectToXmpp(disconnectIfConnected).execute();
    }

    /**
     * Connects and logs in without sending anything.
     */
    private void doLogin(){
        doLoginAndSend(false, null, null);
    }
    /**
     * Each call builds a new connection and replaces xmpp, closing the old one without notifying
     * handlers. On connect or login failure it notifies onConnectionToChatFailed and returns false,
     * a failed login closing the connection first; a config failure returns false with no
     * notification.
     */
    private boolean doLoginAndSend(boolean sendMsg, Message message, String to){

        // Requires an active session; its app id and access token become the XMPP login
        // credentials.
        final Session session = Session.getActiveSession();
        ConnectionConfiguration config = null;
        try {
            config = new AndroidConnectionConfiguration("chat.facebook.com", 5222);
        } catch (XMPPException e) {
            e.printStackTrace();
            return false;
        }

        // From Ice Cream Sandwich on, certificates come from the system AndroidCAStore; older
        // releases use a BKS file from javax.net.ssl.trustStore, or else
        // java.home/etc/security/cacerts.bks.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            config.setTruststoreType("AndroidCAStore");
            config.setTruststorePassword(null);
            config.setTruststorePath(null);
        } else{
            config.setTruststoreType("BKS");
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path == null) {
                path = System.getProperty("java.home") + File.separator
                        + "etc" + File.separator + "security"
                        + File.separator + "cacerts.bks";
            }
            config.setTruststorePath(path);
        }
        config.setDebuggerEnabled(true);
        config.setSASLAuthenticationEnabled(true);
        // TLS is mandatory, so a server that cannot negotiate it makes connect fail.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        if (xmpp != null) {
            xmpp.removeConnectionListener(this);
            xmpp.disconnect();
        }
        this.xmpp = new XMPPConnection(config);


        // Registers the custom mechanism and puts it at preference index 0 so it is tried first;
        // this static registration repeats on every login.
        SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
        SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);

        Log.i(DEBUG_TAG, "Access token  present: " + (session.getAccessToken() != null));

        Log.i(DEBUG_TAG, "App id " + session.getApplicationId());
        try {
            // The listener is attached only after connect succeeds, so a failed connect leaves
            // none on the new connection.
            xmpp.connect();
            xmpp.addConnectionListener(this);

            Log.i(DEBUG_TAG, "Connected to " + xmpp.getHost() + " :" + xmpp.isConnected());

            // Handlers hear onConnectedToChat before login, so that event does not mean the
            // session is authenticated.
            for(ChatChangeHandler handler:this.messageSendHandlers){
                handler.onConnectedToChat();
            }

        } catch (Exception e) {
            Log.i(DEBUG_TAG, "Unable to " + xmpp.getHost());
            for(ChatChangeHandler handler:this.messageSendHandlers){
                handler.onConnectionToChatFailed();
            }
            e.printStackTrace();
            return false;
        }


        try {
            // The app id serves as username and the access token as password.
            xmpp.login(session.getApplicationId(), session.getAccessToken());

            Log.i(DEBUG_TAG, "Connected as  " + xmpp.getUser());

            ChatManager chatmanager = xmpp.getChatManager();
            // Only remotely started chats get FbChat as message listener here; chats started
            // locally get it through createChat in sendMessage.
            chatmanager.addChatListener(new ChatManagerListener() {

                @Override
                public void chatCreated(org.jivesoftware.smack.Chat chat, boolean createdLocally) {

                    if (!createdLocally)
                        chat.addMessageListener(FbChat.this);
                }
            });
            if(sendMsg) {
            	Log.i(DEBUG_TAG, "before sendMsg");
                // sendMessage reports its own send failures to handlers, so this method still
                // returns true after a failed send.
                sendMessage(message, to);
            }

        } catch (Exception e) {
            // The listener is removed before disconnecting so this teardown fires no
            // onDisconnectedFromChat, only onConnectionToChatFailed.
            e.printStackTrace();
            xmpp.removeConnectionListener(this);
            xmpp.disconnect();
            for(ChatChangeHandler handler:this.messageSendHandlers){
                handler.onConnectionToChatFailed();
            }
            return false;
        }
        Log.i(DEBUG_TAG, "conn complete");
        return true;
    }

    /**
     * Sends on a background task; when a login is needed and fails, handlers receive both
     * onConnectionToChatFailed and onMessageSendingFailed.
     */
    public void connectAndSendMessage(Message msg, Long targetUserUid){
        new SendMessageAsync(msg, getXmppAddreFromUid(targetUserUid)).execute();
    }

    private String getXmppAddreFromUid(Long targetUserUid){
        return "-"+targetUserUid+"@chat.facebook.com";
    }

    /**
     * Reuses a live connection; otherwise logs in and sends in one step, returning false when that
     * login fails.
     */
    private boolean connectAndSendMessage(Message message, String toXmppAddr){
        boolean sent = true;
        if(xmpp != null && xmpp.isConnected()){
            try {
                sendMessage(message, toXmppAddr);
            } catch (XMPPException e) {
                e.printStackTrace();
                sent = false;
            }
        } else {
            sent = doLoginAndSend(true, message, toXmppAddr);
        }
        return sent;
    }

    /**
     * Returns silently, with no handler call, when there is no live connection.
     */
    public void sendMessage(Message message, String to) throws XMPPException {
    	if(xmpp == null || !xmpp.isConnected()) {
    		return;
    	}
        Log.v(DEBUG_TAG, "sendMessage: " + to + " msg: " + message.getBody());
    	try {
    		 if(xmpp.isConnected()) {
                 // A new Chat is created per send with FbChat as listener, so replies in it reach
                 // processMessage.
                 Chat chat = xmpp.getChatManager().createChat(to, FbChat.this);
                 chat.sendMessage(message.getBody());


                 // onMessageSent means chat.sendMessage returned without throwing, not that
                 // delivery was confirmed.
                 for(ChatChangeHandler handler:this.messageSendHandlers){
                     handler.onMessageSent(message);
                 }
             } else {
                 // Covers the connection dropping between the outer check and this one.
                 for(ChatChangeHandler handler:this.messageSendHandlers){
                     handler.onMessageSendingFailed(message);
                 }

             }
    	} catch(Exception e) {
    		// Log.e rejects a null message, hence the check.
    		if(e.getMessage() != null) {
    			Log.e(DEBUG_TAG, e.getMessage());
    		}
    		for(ChatChangeHandler handler:this.messageSendHandlers){
                 handler.onMessageSendingFailed(message);
             }
    	}
     
    }

    @Override
    public void processMessage(org.jivesoftware.smack.Chat chat, org.jivesoftware.smack.packet.Message message) {
        // Only chat-type packets reach handlers; other types are dropped.
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
        	Log.v(DEBUG_TAG, "message.getExtensions().size() " + message.getExtensions().size());
        	Log.v(DEBUG_TAG, " message.getBodies(): " + message.getBodies().size());
            for(ChatChangeHandler handler:this.messageSendHandlers){
                // The sender is always passed as null.
                handler.onMessageReceived(message.getBody(), null);
            }
            Log.v(DEBUG_TAG, chat.getParticipant() + " says: " + message.getBody());


        }
    }

    private User getUserFromXmppLogin(String participant){
        if(participant != null) {
            String[] parts = participant.split("@");
            if(parts.length==2){
                String uidStr = parts[0].replaceFirst("-","");

                Long uid = null;
                try {
                    uid = Long.parseLong(uidStr);
                } catch (Exception e){
                    return null;
                }
                return AppSingleton.INSTANCE.uidToUser.get(uid);
            }
        }
        return null;
    }


    @Override
    public void connectionClosed() {
        Log.v(DEBUG_TAG, "connectionClosed(): ");
        for(ChatChangeHandler handler:this.messageSendHandlers){
            handler.onDisconnectedFromChat();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.v(DEBUG_TAG, "connectionClosedOnError(): " + e.getMessage());
        for(ChatChangeHandler handler:this.messageSendHandlers){
            handler.onDisconnectedFromChat();
        }
    }

    @Override
    public void reconnectingIn(int i) {

    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.v(DEBUG_TAG, "reconnectionFailed(): ");
        for(ChatChangeHandler handler:this.messageSendHandlers){
            handler.onDisconnectedFromChat();
        }
    }

    @Override
    public void reconnectionSuccessful() {
        Log.v(DEBUG_TAG, "reconnectionSuccessful(): ");
        for(ChatChangeHandler handler:this.messageSendHandlers){
            handler.onConnectedToChat();
        }
    }

    /**
     * Handlers learn of the close through connectionClosed, since the listener stays attached.
     */
    public void disconnect(){
        new DisconnectTask().execute();
    }

    /**
     * False when no connection was ever built.
     */
    public boolean isConnected(){
        return xmpp == null ? false : xmpp.isConnected();
    }

    private class DisconnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if(xmpp != null) {
                xmpp.disconnect();
                Log.i(DEBUG_TAG, "xmpp.disconnect()");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs connectAndSendMessage off the calling thread and adds an onMessageSendingFailed notice
     * when it returns false.
     */
    private class SendMessageAsync extends AsyncTask<Void, Void, Void> {
        Message message;
        String toXmpp;
        public SendMessageAsync(Message msg, String toXmpp) {
            message = msg;
            this.toXmpp = toXmpp;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean result = connectAndSendMessage(message, toXmpp);
            if(!result){
                for(ChatChangeHandler handler:FbChat.this.messageSendHandlers){
                    handler.onMessageSendingFailed(message);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    private class ConnectToXmpp extends AsyncTask<Void, Void, Void> {
        private boolean disconnectIfConnected = false;
        public ConnectToXmpp(boolean disconnectIfConnected) {
            this.disconnectIfConnected = disconnectIfConnected;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With the flag set, a live connection is still replaced by a new login.
            if (disconnectIfConnected || !isConnected()) {
                doLogin();
            }
            // Sets manual subscription handling for rosters created later; it runs whether or not
            // a login happened.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
