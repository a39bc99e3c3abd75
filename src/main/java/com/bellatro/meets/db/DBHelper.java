/*
 * Wraps the Hyphenate chat SDK's conversation manager. Each method looks up conversations through
 * EMClient.getInstance().chatManager() and lists, reads, counts, marks or deletes their messages.
 * getInstance hands out one lazily created shared object. It holds no conversation data of its
 * own, so every call reads the SDK's current state at that moment.
 */
package com.bellatro.meets.db;

import android.database.sqlite.SQLiteDatabase;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBHelper {

    /**
     * Shared instance; it stays null until the first getInstance call creates it.
     */
    private static DBHelper mDBHelper = null;
    private SQLiteDatabase sqLiteDatabase;

    private DBHelper() {
    }

    public static DBHelper getInstance() {
        if (mDBHelper == null) {
            mDBHelper = new DBHelper();
        }
        return mDBHelper;
    }

    /**
     * 获取所有的聊天ID
     */
    public List<String> getAllContacts() {
        // The keys of the SDK's conversation map are the conversation ids, so this copies the key
        // set into a new list; with no conversations it returns an empty list, not null.
        List<String> data = new ArrayList<>();
        Map<String, EMConversation> map = EMClient.getInstance().chatManager().getAllConversations();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            data.add(it.next());
        }
        return data;
    }

    /**
     * 获取通过环信id获取消息
     *
     * @param hxName 环信id
     */
    public List<EMMessage> getAllMessage(String hxName) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(hxName);
        List<EMMessage> data = new ArrayList<>();
        // A missing conversation, a null message list or an empty one all give an empty list
        // rather than null. Otherwise the messages are added to a new list, so callers can change
        // the list without touching the SDK's own list.
        if (null != conversation && null!=conversation.getAllMessages() && conversation.getAllMessages().size() != 0) {
            data.addAll(conversation.getAllMessages());
        }
        return data;
    }

    /**
     * 删除会话
     */
    public void delete(String hxName) {
        // The true argument asks the SDK to delete the conversation's stored messages along with
        // the conversation.
        EMClient.getInstance().chatManager().deleteConversation(hxName, true);
    }

    /**
     * 获得对应的最后一条消息
     */
    public EMMessage getLastMessage(String hxName) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(hxName);
        // Stays null when no conversation exists for the id, so callers must check for null before
        // using the result.
        EMMessage eMMessage = null;
        if (conversation != null) {
            eMMessage = conversation.getLastMessage();
        }
        return eMMessage;
    }

    /**
     * 获取对应的未读个数
     */
    public int getUnReadCount(String hxName) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(hxName);
        // Returns 0 both for an unknown id and for a conversation with nothing unread.
        if (conversation != null && conversation.getUnreadMsgCount() != 0) {
            return conversation.getUnreadMsgCount();
        }
        return 0;
    }

    /**
     * 清空未读
     */
    public void clearAllUnRead(String hxName) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(hxName);
        // Marking is skipped when the conversation is missing or its unread count is already 0.
        if (conversation != null && conversation.getUnreadMsgCount() != 0) {
            conversation.markAllMessagesAsRead();
        }
    }

    public List<EMMessage> loadMoreMessage(String id, String oldMessageId) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        // Asks the local store for up to 20 messages older than oldMessageId. It returns null, not
        // an empty list, when the conversation is missing or nothing older is found.
        if (conversation != null && conversation.loadMoreMsgFromDB(oldMessageId, 20).size() > 0) {
            return conversation.loadMoreMsgFromDB(oldMessageId, 20);
        }
        return null;
    }

    /**
     * 获取所有未读个数
     */
    public int getAllUnReadCount() {
        // Total unread count across all conversations, taken directly from the SDK.
        return EMClient.getInstance().chatManager().getUnreadMsgsCount();
    }

}
