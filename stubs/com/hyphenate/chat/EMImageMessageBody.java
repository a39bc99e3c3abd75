// Stands in for the Hyphenate chat SDK's EMImageMessageBody: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate.chat;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class EMImageMessageBody extends EMMessageBody {
    String localUrl;
    String remoteUrl;
    String fileName;
    int width;
    int height;

    /** A picture to send: its size is read from the file. */
    EMImageMessageBody(String path) {
        localUrl = path;
        remoteUrl = "";
        fileName = new java.io.File(path).getName();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        width = options.outWidth;
        height = options.outHeight;
    }

    EMImageMessageBody(JSONObject o) {
        localUrl = o.optString("local");
        remoteUrl = o.optString("url");
        fileName = o.optString("file");
        width = o.optInt("w");
        height = o.optInt("h");
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("local", localUrl).put("url", remoteUrl).put("file", fileName)
                .put("w", width).put("h", height);
    }
}
