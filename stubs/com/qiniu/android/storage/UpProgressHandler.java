// Stands in for the Qiniu storage SDK's UpProgressHandler: part of a working replacement that uploads to the local server.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    /** percent runs from 0 to 1. */
    void progress(String key, double percent);
}
