// Stands in for the Agora video-call SDK's IRtcEngineEventHandler: part of a working replacement that keeps channel
// membership on the local server (rtc/join, rtc/leave, rtc/members).
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }
}
