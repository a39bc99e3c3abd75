// Stands in for the Hyphenate chat SDK's EMCallBack: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
