// Stands in for the Hyphenate chat SDK's EMClient: a working replacement that talks to the local server's chat relay
// (B = system property meets.server): chat/login, chat/logout, and while logged in a thread that polls chat/poll.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMClient {
    static final String TAG = "EMClient";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final EMClient instance = new EMClient();

    Context context;
    EMOptions options = new EMOptions();
    boolean debugMode;
    volatile String currentUser;
    /** Login, logout, sending and contact requests run here one after another, like the SDK's own thread. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final EMChatManager chatManager = new EMChatManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile Thread poller;

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
        currentUser = prefs().getString("user", null);
        if (currentUser != null) {
            startPolling(currentUser);
        }
    }

    /**
     * The flag is only stored and changes nothing in this stub, while the SDK's setDebugMode turns
     * on its own log output.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject r = call("chat/login", form("username", username, "password", password), null);
                    if (r.optInt("status") != 1) {
                        callback.onError(202, r.optString("info"));
                        return;
                    }
                    currentUser = username;
                    prefs().edit().putString("user", username).apply();
                    startPolling(username);
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(300, e.toString());
                }
            }
        });
    }

    /**
     * The unbindToken argument is ignored here, while in the SDK a true value also unbinds the
     * device's push token.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        final String user = currentUser;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                poller = null;
                currentUser = null;
                prefs().edit().remove("user").apply();
                try {
                    call("chat/logout", form("username", user), null);
                } catch (Exception e) {
                    Log.w(TAG, "logout: " + e);
                }
                callback.onSuccess();
            }
        });
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public boolean updateCurrentUserNick(String nickname) {
        // the relay keeps no nicknames: the app sends its own with each message
        return true;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("hyphenate", Context.MODE_PRIVATE);
    }

    private void startPolling(final String user) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(user);
            }
        }, "EMClient-poll");
        poller = t;
        t.start();
    }

    /** Fetches what the relay holds for the user every 300 ms and hands it on, until logout or a new login. */
    private void poll(String user) {
        // New items are fetched by polling the relay every 300 ms, unlike the SDK, which keeps a
        // standing connection to its server.
        boolean connected = false;
        while (poller == Thread.currentThread()) {
            try {
                JSONArray items = call("chat/poll?user=" + URLEncoder.encode(user, "UTF-8"), null, null).optJSONArray("data");
                if (!connected) {
                    connected = true;
                    for (EMConnectionListener l : connectionListeners) {
                        l.onConnected();
                    }
                }
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if ("message".equals(item.optString("kind"))) {
                        chatManager.receive(new JSONObject(item.getString("body")));
                    } else {
                        contactManager.receive(item.optString("type"), item.optString("from"), item.optString("reason"));
                    }
                }
            } catch (Exception e) {
                if (connected) {
                    connected = false;
                    for (EMConnectionListener l : connectionListeners) {
                        l.onDisconnected(300);
                    }
                }
                Log.w(TAG, "poll: " + e);
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String server() {
        String b = System.getProperty("meets.server");
        return b != null ? b : "http://127.0.0.1:8080/";
    }

    static String form(String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** A GET when form and raw are both null, else a POST of the form or of the raw bytes; answers the JSON envelope. */
    static JSONObject call(String path, String form, byte[] raw) throws Exception {
        Request.Builder request = new Request.Builder().url(server() + path);
        if (raw != null) {
            request.post(RequestBody.create(MediaType.parse("application/octet-stream"), raw));
        } else if (form != null) {
            request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), form));
        }
        return new JSONObject(HTTP.newCall(request.build()).execute().body().string());
    }
}
