// Stands in for the Qiniu storage SDK's ResponseInfo: part of a working replacement that uploads to the local server.
package com.qiniu.android.http;

public final class ResponseInfo {
    /** The HTTP status, or -1 when the server could not be reached. */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
