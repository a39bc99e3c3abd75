// Stands in for the Hyphenate chat SDK's EMContactListener (3.x names): part of a working replacement that talks to the local server's chat relay.
package com.hyphenate;

public interface EMContactListener {
    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
