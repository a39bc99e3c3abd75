// Stands in for the Hyphenate chat SDK's EMVoiceMessageBody: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class EMVoiceMessageBody extends EMMessageBody {
    String localUrl;
    String remoteUrl;
    String fileName;
    int length;

    /** A recording to send, length in seconds. */
    EMVoiceMessageBody(String path, int length) {
        localUrl = path;
        remoteUrl = "";
        fileName = new java.io.File(path).getName();
        this.length = length;
    }

    EMVoiceMessageBody(JSONObject o) {
        localUrl = o.optString("local");
        remoteUrl = o.optString("url");
        fileName = o.optString("file");
        length = o.optInt("len");
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("local", localUrl).put("url", remoteUrl).put("file", fileName).put("len", length);
    }
}
