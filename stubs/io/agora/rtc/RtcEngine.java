// Stands in for the Agora video-call SDK's RtcEngine: a working replacement for the channel part, talking to the local
// server (B = system property meets.server): joinChannel/leaveChannel register the user with rtc/join and rtc/leave,
// then rtc/members is polled every 300 ms to report users entering and leaving, on the engine's own thread.
// Media is a plain stand-in: renderer views are plain SurfaceViews, no native library is loaded, setters keep their values.
package io.agora.rtc;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.agora.rtc.video.VideoCanvas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Agora's engine, which loads a native library and carries audio and video through Agora's
 * service, this one only tracks channel membership over HTTP, and every media setter merely stores
 * its argument without affecting anything.
 */
public class RtcEngine {
    private static final String TAG = "RtcEngine";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final IRtcEngineEventHandler handler;
    /** Join, leave and the member polls run here one after another. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> polling;
    private String channel;
    private int uid;
    private long joinTime;
    private Set<Integer> members = new HashSet<>();

    private int channelProfile, speakerphoneVolume, videoProfile, remoteRenderMode;
    private boolean speakerphone, swapWidthAndHeight, videoEnabled, previewing, localAudioMuted, remoteAudioMuted;
    private String encryptionMode, parameters;
    private VideoCanvas remoteVideo;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String channelKey, final String channelName, String optionalInfo, final int optionalUid) {
        final long called = System.currentTimeMillis();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    Log.w(TAG, "joinChannel: already in " + channel);
                    return;
                }
                try {
                    JSONObject data = call("rtc/join", "channel=" + URLEncoder.encode(channelName, "UTF-8") + "&uid=" + optionalUid).getJSONObject("data");
                    channel = channelName;
                    uid = data.getInt("uid");
                    joinTime = called;
                    members = new HashSet<>();
                    if (handler != null) {
                        handler.onJoinChannelSuccess(channelName, uid, (int) (System.currentTimeMillis() - called));
                    }
                    report(data.getJSONArray("members"));
                    polling = worker.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                report(call("rtc/members?channel=" + URLEncoder.encode(channel, "UTF-8"), null).getJSONArray("data"));
                            } catch (Exception e) {
                                Log.w(TAG, "members: " + e);
                            }
                        }
                    }, 300, 300, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.w(TAG, "joinChannel: " + e);
                }
            }
        });
        // This always returns 0, even when a channel is already joined or the request fails; the
        // real engine reports failures to the caller or through onError, while here they only
        // reach the log.
        return 0;
    }

    public int leaveChannel() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (channel == null) {
                    return;
                }
                polling.cancel(false);
                try {
                    call("rtc/leave", "channel=" + URLEncoder.encode(channel, "UTF-8") + "&uid=" + uid);
                } catch (Exception e) {
                    Log.w(TAG, "leaveChannel: " + e);
                }
                channel = null;
                members = new HashSet<>();
            }
        });
        // This always returns 0, and no leave callback follows, unlike the real engine, which
        // calls onLeaveChannel once the channel is left.
        return 0;
    }

    /** Reports the users who entered or left since the last look at the channel. */
    private void report(JSONArray now) throws Exception {
        Set<Integer> current = new HashSet<>();
        for (int i = 0; i < now.length(); i++) {
            if (now.getInt(i) != uid) {
                current.add(now.getInt(i));
            }
        }
        for (Integer u : current) {
            if (!members.contains(u) && handler != null) {
                handler.onUserJoined(u, (int) (System.currentTimeMillis() - joinTime));
            }
        }
        for (Integer u : members) {
            if (!current.contains(u) && handler != null) {
                // The reason is always 0 (the user quit), whereas the real engine also reports
                // users who dropped off by timeout.
                handler.onUserOffline(u, 0);
            }
        }
        members = current;
    }

    /** A GET when form is null, else a form POST; answers the JSON envelope. */
    private static JSONObject call(String path, String form) throws Exception {
        String b = System.getProperty("meets.server");
        Request.Builder request = new Request.Builder().url((b != null ? b : "http://127.0.0.1:8080/") + path);
        if (form != null) {
            request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), form));
        }
        return new JSONObject(HTTP.newCall(request.build()).execute().body().string());
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setSpeakerphoneVolume(int volume) {
        speakerphoneVolume = volume;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        this.swapWidthAndHeight = swapWidthAndHeight;
        return 0;
    }

    public int setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
        return 0;
    }

    public int setParameters(String parameters) {
        this.parameters = parameters;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        remoteAudioMuted = muted;
        return 0;
    }

    public int setRemoteRenderMode(int uid, int mode) {
        remoteRenderMode = mode;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteVideo = canvas;
        return 0;
    }
}
