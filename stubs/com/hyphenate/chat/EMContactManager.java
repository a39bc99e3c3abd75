// Stands in for the Hyphenate chat SDK's EMContactManager (3.x names): a working replacement that sends invitations
// and answers through the local server's chat/contact; what arrives reaches the listeners on the main thread.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMContactManager {
    private final List<EMContactListener> listeners = new CopyOnWriteArrayList<>();

    public void aysncAddContact(String toAddUsername, String reason, EMCallBack callback) {
        send("invite", toAddUsername, reason, callback);
    }

    public void asyncAcceptInvitation(String username, EMCallBack callback) {
        send("agree", username, "", callback);
    }

    public void asyncDeclineInvitation(String username, EMCallBack callback) {
        send("refuse", username, "", callback);
    }

    public void setContactListener(EMContactListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeContactListener(EMContactListener listener) {
        listeners.remove(listener);
    }

    private void send(final String type, final String to, final String reason, final EMCallBack callback) {
        final EMClient client = EMClient.getInstance();
        final String from = client.currentUser;
        client.worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject r = EMClient.call("chat/contact", EMClient.form("from", from, "to", to, "type", type, "reason", reason), null);
                    if (r.optInt("status") == 1) {
                        callback.onSuccess();
                    } else {
                        callback.onError(1, r.optString("info"));
                    }
                } catch (Exception e) {
                    callback.onError(300, e.toString());
                }
            }
        });
    }

    /** An invitation or answer from the relay (poll thread). */
    void receive(final String type, final String from, final String reason) {
        EMClient.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only invite, agree, refuse and delete items reach the listeners, so
                // onContactAdded is never called here, while the SDK calls it when a contact is
                // added.
                for (EMContactListener l : listeners) {
                    if ("invite".equals(type)) {
                        l.onContactInvited(from, reason);
                    } else if ("agree".equals(type)) {
                        l.onContactAgreed(from);
                    } else if ("refuse".equals(type)) {
                        l.onContactRefused(from);
                    } else if ("delete".equals(type)) {
                        l.onContactDeleted(from);
                    }
                }
            }
        });
    }
}
