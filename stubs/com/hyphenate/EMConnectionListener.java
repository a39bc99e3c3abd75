// Stands in for the Hyphenate chat SDK's EMConnectionListener: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
