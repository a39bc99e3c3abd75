// Stands in for the Qiniu storage SDK's UpCancellationSignal: a plain stand-in; the app only passes null, so no member is called.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
