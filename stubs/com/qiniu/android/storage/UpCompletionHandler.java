// Stands in for the Qiniu storage SDK's UpCompletionHandler: part of a working replacement that uploads to the local server.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
