/*
 * Callback for four actions on a request, each given the user id and the item's list position.
 */
package com.bellatro.meets.linstener;

public interface OnRequestEventLinstener {
    void onRequestPass(String userid, int position);

    void onRequestIgnore(String userid, int position);

    void onRequestDefriend(String userid, int position);

    void onRequestDelete(String userid, int position);

}
