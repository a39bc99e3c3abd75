package com.bellatro.meets;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.net.URI;
import java.util.concurrent.Callable;

import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.User;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.concurrent.atomic.AtomicBoolean;

import localserver.MeetsServer;

/** The local server the tests run against, and the waits and calls they share. */
public final class TestServer {
    private static MeetsServer server;
    private static int users;

    private TestServer() {
    }

    /** Starts the in-process server on the port {@link AppTestRunner} picked (once a run). */
    public static synchronized MeetsServer get() {
        if (server == null && "true".equals(System.getProperty("meets.server.inprocess"))) {
            try {
                server = MeetsServer.start(URI.create(System.getProperty("meets.server")).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Runs the main looper until none of the app's HTTP calls is still on its way (at most 5 s), so
     * that no answer of a finished test reaches the next one's setup.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 5000;
        while (answering() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean answering() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : stack) {
                if (f.getClassName().equals("com.squareup.okhttp.Call$AsyncCall")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the server as another client would and returns the answer's envelope. */
    public static JsonObject post(String path, String token, String... keyValues) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(System.getProperty("meets.server") + path).post(form.build());
        if (token != null) {
            request.header("Warmauthorization", token);
        }
        try {
            return JsonParser.parseString(new OkHttpClient().newCall(request.build()).execute().body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A new phone user registered through the server; returns its data (userid, token, hx_username, ...). */
    public static JsonObject newUser() {
        String mobile = String.format("138%08d", ++users);
        post("api/user/send_code", null, "mobile", mobile);
        return post("api/user/register", null, "mobile", mobile, "code", get().lastCode(mobile), "logintype", "0")
                .getAsJsonObject("data");
    }

    /** A new user with a finished profile, stored as the app's logged-in user and logged in to chat. */
    public static User loggedIn(String nickname, String sex) {
        JsonObject data = newUser();
        String token = data.get("token").getAsString();
        post("api/user/upt_ziliao", token, "user_id", data.get("userid").getAsString(), "nickname", nickname, "sex", sex);
        JsonObject info = post("api/user/user_info", token, "user_id", data.get("userid").getAsString())
                .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
        info.addProperty("token", token);
        info.add("hx_password", data.get("hx_password"));
        User user = new Gson().fromJson(info, User.class);
        MyApplication.setUser(user);
        final AtomicBoolean done = new AtomicBoolean();
        EMClient.getInstance().login(user.hx_username, user.hx_password, new EMCallBack() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(done::get);
        return user;
    }
}
