// Stands in for the Hyphenate chat SDK's EMTextMessageBody: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("msg", message);
    }
}
