// Stands in for the Hyphenate chat SDK's EMMessageBody: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMMessageBody {
    /** The body as it is stored on the device and relayed to the peer. */
    abstract JSONObject toJson() throws JSONException;

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
