// Stands in for the Hyphenate chat SDK's EMMessage: part of a working replacement that talks to the local server's chat relay.
// A message is kept on the device and relayed to the peer as the JSON of toJson().
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage implements Parcelable {
    public enum Type {TXT, IMAGE, VOICE}

    public enum Direct {SEND, RECEIVE}

    String msgId;
    String from;
    String to;
    long msgTime;
    Type type;
    Direct direct;
    EMMessageBody body;
    JSONObject attributes = new JSONObject();

    private static EMMessage createSendMessage(Type type, EMMessageBody body, String to) {
        EMMessage m = new EMMessage();
        m.msgId = UUID.randomUUID().toString();
        m.from = EMClient.getInstance().currentUser;
        m.to = to;
        m.msgTime = System.currentTimeMillis();
        m.type = type;
        m.direct = Direct.SEND;
        m.body = body;
        return m;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return createSendMessage(Type.TXT, new EMTextMessageBody(content), username);
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String username) {
        return createSendMessage(Type.VOICE, new EMVoiceMessageBody(filePath, timeLength), username);
    }

    public static EMMessage createImageSendMessage(String imagePath, boolean sendOriginalImage, String username) {
        return createSendMessage(Type.IMAGE, new EMImageMessageBody(imagePath), username);
    }

    public void setAttribute(String attribute, JSONObject value) {
        try {
            attributes.put(attribute, value);
        } catch (JSONException e) {
            // a null name is not kept, as a message attribute needs a name
        }
    }

    public JSONObject getJSONObjectAttribute(String attribute) throws HyphenateException {
        JSONObject value = attribute == null ? null : attributes.optJSONObject(attribute);
        if (value == null) {
            throw new HyphenateException("attribute " + attribute + " not found");
        }
        return value;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Direct direct() {
        return direct;
    }

    /** The peer this message belongs to. */
    String conversationId() {
        return direct == Direct.SEND ? to : from;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", msgId).put("from", from).put("to", to).put("time", msgTime)
                .put("type", type.name()).put("direct", direct.name()).put("body", body.toJson()).put("attr", attributes);
    }

    static EMMessage fromJson(JSONObject o) throws JSONException {
        EMMessage m = new EMMessage();
        m.msgId = o.getString("id");
        m.from = o.optString("from");
        m.to = o.optString("to");
        m.msgTime = o.optLong("time");
        m.type = Type.valueOf(o.getString("type"));
        m.direct = Direct.valueOf(o.optString("direct", Direct.RECEIVE.name()));
        JSONObject b = o.getJSONObject("body");
        m.body = m.type == Type.TXT ? new EMTextMessageBody(b.optString("msg"))
                : m.type == Type.IMAGE ? new EMImageMessageBody(b) : new EMVoiceMessageBody(b);
        JSONObject attr = o.optJSONObject("attr");
        if (attr != null) {
            m.attributes = attr;
        }
        return m;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "msg{id:" + msgId + "}";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
