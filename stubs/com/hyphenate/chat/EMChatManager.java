// Stands in for the Hyphenate chat SDK's EMChatManager: a working replacement that keeps the conversations in a SQLite
// table on the device (one database per chat user) and sends through the local server's chat relay (chat/file, chat/send).
package com.hyphenate.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hyphenate.EMMessageListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, EMConversation> conversations = new HashMap<>();
    private SQLiteDatabase db;
    private String dbUser;

    /** The store of the logged-in user, opened on first use. */
    synchronized SQLiteDatabase db() {
        String user = EMClient.getInstance().currentUser;
        if (db == null || (user != null && !user.equals(dbUser))) {
            if (db != null) {
                db.close();
            }
            conversations.clear();
            dbUser = user;
            File file = EMClient.getInstance().context.getDatabasePath("em_" + user + ".db");
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS msg (id TEXT PRIMARY KEY, conv TEXT, time INTEGER, unread INTEGER, json TEXT)");
        }
        return db;
    }

    /** Stores a message once per id; a second save of the same id only refreshes its content. True when it was new. */
    boolean save(EMMessage m, boolean unread) {
        try {
            String json = m.toJson().toString();
            ContentValues v = new ContentValues();
            v.put("id", m.msgId);
            v.put("conv", m.conversationId());
            v.put("time", m.msgTime);
            v.put("unread", unread ? 1 : 0);
            v.put("json", json);
            if (db().insertWithOnConflict("msg", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                return true;
            }
            ContentValues u = new ContentValues();
            u.put("json", json);
            db().update("msg", u, "id=?", new String[]{m.msgId});
        } catch (JSONException e) {
            Log.w(EMClient.TAG, "save: " + e);
        }
        return false;
    }

    List<EMMessage> query(String where, String[] args, String order, String limit) {
        List<EMMessage> list = new ArrayList<>();
        Cursor c = db().query("msg", new String[]{"json"}, where, args, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                list.add(EMMessage.fromJson(new JSONObject(c.getString(0))));
            }
        } catch (JSONException e) {
            Log.w(EMClient.TAG, "query: " + e);
        } finally {
            c.close();
        }
        return list;
    }

    int count(String where, String[] args) {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM msg WHERE " + where, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * A failed upload or relay send is only logged here, while the SDK reports a failed send
     * through the message's status callback.
     */
    public void sendMessage(final EMMessage message) {
        save(message, false);
        EMClient.getInstance().worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMMessageBody b = message.body;
                    if (b instanceof EMImageMessageBody && ((EMImageMessageBody) b).remoteUrl.isEmpty()) {
                        ((EMImageMessageBody) b).remoteUrl = upload(((EMImageMessageBody) b).localUrl);
                    } else if (b instanceof EMVoiceMessageBody && ((EMVoiceMessageBody) b).remoteUrl.isEmpty()) {
                        ((EMVoiceMessageBody) b).remoteUrl = upload(((EMVoiceMessageBody) b).localUrl);
                    }
                    save(message, false);
                    JSONObject relayed = message.toJson();
                    relayed.remove("direct");
                    relayed.getJSONObject("body").remove("local");
                    EMClient.call("chat/send", EMClient.form("from", message.from, "to", message.to, "body", relayed.toString()), null);
                } catch (Exception e) {
                    Log.w(EMClient.TAG, "send: " + e);
                }
            }
        });
    }

    /** Uploads a picture or recording with chat/file and answers the URL it is served at. */
    private String upload(String path) throws Exception {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            for (int off = 0, n; off < data.length && (n = in.read(data, off, data.length - off)) != -1; off += n) {
            }
        } finally {
            in.close();
        }
        JSONObject r = EMClient.call("chat/file?name=" + URLEncoder.encode(file.getName(), "UTF-8"), null, data);
        return r.getJSONObject("data").getString("url");
    }

    public void importMessages(List<EMMessage> messages) {
        for (EMMessage m : messages) {
            save(m, false);
        }
    }

    /** A message from the relay (poll thread): stored as unread, then handed to the listeners on the main thread. */
    void receive(JSONObject json) throws JSONException {
        EMMessage m = EMMessage.fromJson(json);
        m.direct = EMMessage.Direct.RECEIVE;
        if (!save(m, true)) {
            return;
        }
        final List<EMMessage> list = Collections.singletonList(m);
        EMClient.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EMMessageListener l : listeners) {
                    l.onMessageReceived(list);
                }
            }
        });
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * This only opens the current user's store, while the SDK loads the conversations into memory
     * here; in this stub every later query reads the table directly.
     */
    public void loadAllConversations() {
        db();
    }

    /** One entry per peer that has messages, the latest conversation first. */
    public Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> map = new LinkedHashMap<>();
        Cursor c = db().rawQuery("SELECT conv FROM msg GROUP BY conv ORDER BY MAX(time) DESC", null);
        try {
            while (c.moveToNext()) {
                map.put(c.getString(0), conversation(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /** Null when there is no message with that peer. */
    public EMConversation getConversation(String id) {
        return id != null && count("conv=?", new String[]{id}) > 0 ? conversation(id) : null;
    }

    private synchronized EMConversation conversation(String id) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public boolean deleteConversation(String username, boolean deleteMessages) {
        synchronized (this) {
            conversations.remove(username);
        }
        if (deleteMessages) {
            db().delete("msg", "conv=?", new String[]{username});
        }
        return true;
    }

    public int getUnreadMsgsCount() {
        return count("unread=1", null);
    }
}
