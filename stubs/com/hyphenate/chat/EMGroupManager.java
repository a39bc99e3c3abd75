// Stands in for the Hyphenate chat SDK's EMGroupManager: part of a working replacement that talks to the local server's chat relay, which has no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    public void loadAllGroups() {
        // the relay keeps no groups, so there is nothing to load
    }
}
