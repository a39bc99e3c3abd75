// Stands in for the Hyphenate chat SDK's EMConversation: part of a working replacement that keeps the messages with one
// peer in the device's SQLite table, oldest first; the latest 20 are loaded, loadMoreMsgFromDB loads older pages.
package com.hyphenate.chat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConversation {
    private static final int PAGE = 20;
    private final String id;
    /** The oldest loaded message: the latest page is loaded first, newer messages join it, older pages on demand. */
    private String firstId;

    EMConversation(String id) {
        this.id = id;
    }

    private EMChatManager store() {
        return EMClient.getInstance().chatManager();
    }

    /** {time, rowid} of a message of this conversation, or null. */
    private long[] position(String msgId) {
        Cursor c = store().db().rawQuery("SELECT time, rowid FROM msg WHERE conv=? AND id=?", new String[]{id, msgId == null ? "" : msgId});
        try {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        } finally {
            c.close();
        }
    }

    /** The messages of this conversation before (older) or from (this one and newer) a position, oldest first. */
    private List<EMMessage> around(long[] p, boolean before, String limit) {
        String t = String.valueOf(p[0]);
        String where = before ? "conv=? AND (time<? OR (time=? AND rowid<?))" : "conv=? AND (time>? OR (time=? AND rowid>=?))";
        List<EMMessage> list = store().query(where, new String[]{id, t, t, String.valueOf(p[1])},
                before ? "time DESC, rowid DESC" : "time, rowid", limit);
        if (before) {
            Collections.reverse(list);
        }
        return list;
    }

    public List<EMMessage> getAllMessages() {
        long[] p = position(firstId);
        if (p != null) {
            return around(p, false, null);
        }
        List<EMMessage> list = store().query("conv=?", new String[]{id}, "time DESC, rowid DESC", String.valueOf(PAGE));
        Collections.reverse(list);
        firstId = list.isEmpty() ? null : list.get(0).msgId;
        return list;
    }

    public EMMessage getLastMessage() {
        List<EMMessage> list = store().query("conv=?", new String[]{id}, "time DESC, rowid DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int getUnreadMsgCount() {
        return store().count("conv=? AND unread=1", new String[]{id});
    }

    public void markAllMessagesAsRead() {
        ContentValues v = new ContentValues();
        v.put("unread", 0);
        store().db().update("msg", v, "conv=?", new String[]{id});
    }

    /** The pageSize messages before startMsgId, oldest first; they join the loaded messages. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        long[] start = position(startMsgId);
        if (start == null) {
            return new ArrayList<>();
        }
        List<EMMessage> list = around(start, true, String.valueOf(pageSize));
        if (!list.isEmpty()) {
            long[] oldest = position(list.get(0).msgId);
            long[] first = position(firstId);
            if (first == null || oldest[0] < first[0] || (oldest[0] == first[0] && oldest[1] < first[1])) {
                firstId = list.get(0).msgId;
            }
        }
        return list;
    }
}
