/*
 * Working replacement of the app's own backend, which can't be had here: accounts, friends,
 * matching, masks, the update check, the file store with its upload token, and the chat and
 * video-call relay that the com.hyphenate and io.agora stand-ins call. Everything is kept in
 * memory and served on 127.0.0.1; each answer is computed from what clients sent before.
 * Written from the app's calls, not from the real service. Mask packs are built at start from
 * masks.json beside this file, with plain one-colour placeholder frames.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MeetsServer implements HttpHandler {

    static class Account {
        String id, mobile = "", uid = "", logintype = "0", token, nickname = "", sex = "0", img = "";
        String hxName, hxPassword, birthday = "0", signature = "", expiresIn = "", imei = "", deviceToken = "";
        final Set<String> praisedBy = new HashSet<>(), pinglunBy = new HashSet<>();
    }

    /** A match: user one waits in it until a second user who fits is put in. */
    static class Channel {
        String id, name, topic, one, two, filter, ownsex;
        boolean closed;
    }

    static class Fail extends RuntimeException {
        Fail(String info) { super(info); }
    }

    private static final String[] CONSTELLATIONS = {"", "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"};
    private static final int[] SIGN_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static final int[] PALETTE = {0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x8E24AA, 0xFB8C00};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String base;

    private boolean timeOpen = true;
    private String timeInfo = "", noticeTitle = "", noticeContent = "";
    private int versionCode = 7;
    private boolean forceUpdate;
    private String updateUrl;

    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>(), byHx = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    private final Set<String> friends = new HashSet<>(), requests = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>(), shields = new HashSet<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<String[]> reports = new ArrayList<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Map<String, Object>> maskTypes = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> masks = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Long> upTokens = new HashMap<>(); // token -> end time (s)
    private final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
    private final Map<String, Set<Integer>> rtc = new HashMap<>();
    private int userSeq = 10000, channelSeq, fileSeq, rtcSeq = 1000000;

    private MeetsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        updateUrl = base + "apk/";
        storeApk();
        loadMasks();
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static MeetsServer start(int port) throws IOException {
        return new MeetsServer(port);
    }

    public static void main(String[] args) throws IOException {
        MeetsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("meets.server=" + s.url());
    }

    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Matching is allowed while open; info is the message shown while closed. */
    public synchronized void setTimeWindow(boolean open, String info) {
        timeOpen = open;
        timeInfo = info;
    }

    public synchronized void setNotice(String title, String content) {
        noticeTitle = title;
        noticeContent = content;
    }

    /** urlPrefix null keeps the one under this server, where an apk placeholder is stored. */
    public synchronized void setForceUpdate(int versionCode, boolean forced, String urlPrefix) {
        this.versionCode = versionCode;
        forceUpdate = forced;
        updateUrl = urlPrefix == null ? base + "apk/" : urlPrefix;
        storeApk();
    }

    private void storeApk() {
        if (updateUrl.startsWith(base))
            files.put(updateUrl.substring(base.length()) + "meets.apk", ("meets placeholder apk, version " + versionCode).getBytes(UTF8));
    }

    // ---------------------------------------------------------------- HTTP

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded"))
                parseForm(new String(body, UTF8), p);
            if (path.startsWith("api/")) {
                String token = ex.getRequestHeaders().getFirst("Warmauthorization");
                Map<String, Object> answer;
                synchronized (this) {
                    answer = api(path.substring(4), p, byToken.get(token == null ? "" : token));
                }
                send(ex, 200, gson.toJson(answer).getBytes(UTF8), "application/json; charset=utf-8");
            } else if (path.equals("upload")) {
                upload(ex, p, body);
            } else if (path.startsWith("chat/") || path.startsWith("rtc/")) {
                Map<String, Object> answer;
                synchronized (this) {
                    try {
                        answer = ok(relay(path, p, body));
                    } catch (Fail f) {
                        answer = envelope(0, f.getMessage(), null);
                    }
                }
                send(ex, 200, gson.toJson(answer).getBytes(UTF8), "application/json; charset=utf-8");
            } else {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                if (data == null) send(ex, 404, "not found".getBytes(UTF8), "text/plain");
                else send(ex, 200, data, path.endsWith(".png") ? "image/png" : path.endsWith(".zip") ? "application/zip" : "application/octet-stream");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(UTF8), "text/plain");
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head) ex.getResponseBody().write(data);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) into.put(URLDecoder.decode(pair, "UTF-8"), "");
            else into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static Map<String, Object> envelope(int status, String info, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("info", info);
        if (data != null) m.put("data", data);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(1, "成功", data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- app API

    private Map<String, Object> api(String name, Map<String, String> p, Account me) {
        if (me == null && !name.equals("user/send_code") && !name.equals("user/register") && !name.equals("cron/force_update"))
            return envelope(100, "请重新登录", null);
        try {
            return name.equals("user/time_control") ? timeControl() : ok(call(name, p, me));
        } catch (Fail f) {
            return envelope(0, f.getMessage(), null);
        }
    }

    private Object call(String name, Map<String, String> p, Account me) {
        switch (name) {
            case "user/send_code": {
                String mobile = opt(p, "mobile");
                if (mobile.isEmpty()) throw new Fail("手机号不能为空");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                lastCodes.put(mobile, code);
                // No SMS gateway is used, so nothing is delivered to the phone. The four-digit
                // code is only printed to standard output and stored twice: in codes until a
                // register call with logintype 0 uses it, and in lastCodes, which lastCode keeps
                // returning afterwards.
                System.out.println("[sms] " + mobile + " 验证码 " + code);
                return null;
            }
            case "user/register":
                return register(p);
            case "user/upt_ziliao":
            case "user/upt_ziliaos":
                me.nickname = opt(p, "nickname");
                me.sex = opt(p, "sex");
                return map("nickname", me.nickname, "sex", me.sex, "img", me.img);
            case "user/upt_nickname":
                me.nickname = opt(p, "nickname");
                return null;
            case "user/upt_signature":
                me.signature = opt(p, "signature");
                return null;
            case "user/upt_sex":
                me.sex = opt(p, "sex");
                return null;
            case "user/upt_userimg":
                if (opt(p, "img").isEmpty()) throw new Fail("头像不能为空");
                me.img = opt(p, "img");
                return null;
            case "user/upt_birthday":
                try {
                    me.birthday = String.valueOf(Long.parseLong(opt(p, "birthday")));
                } catch (NumberFormatException e) {
                    throw new Fail("生日格式错误");
                }
                Map<String, Object> u = user(me, me);
                return map("birthday", me.birthday, "user_age", u.get("user_age"), "constellation", u.get("constellation"),
                        "constellation_type", u.get("constellation_type"));
            case "user/logout":
                byToken.remove(me.token);
                me.token = null;
                return null;
            case "user/user_info": {
                Account t = opt(p, "friend_id").isEmpty() ? me : target(p, "friend_id");
                return map("users", Arrays.asList(user(t, me)));
            }
            case "user/search_user": {
                String s = opt(p, "search");
                List<Object> found = new ArrayList<>();
                for (Account a : users.values())
                    if (a != me && (a.id.equals(s) || a.mobile.equals(s) || (!s.isEmpty() && a.nickname.contains(s))))
                        found.add(user(a, me));
                return map("users", found);
            }
            case "user/set_shield": {
                Account t = target(p, "friend_id");
                String key = me.id + ">" + t.id;
                if (!shields.remove(key)) shields.add(key);
                return map("shield_status", shields.contains(key) ? "1" : "0");
            }
            case "user/report":
                reports.add(new String[]{me.id, target(p, "mood_id").id, opt(p, "content")});
                return null;
            case "user/point_praise":
                toggle(target(p, "mood_id").praisedBy, me.id, opt(p, "praise_status"));
                return null;
            case "user/point_pinglun":
                toggle(target(p, "mood_id").pinglunBy, me.id, opt(p, "pinglun_status"));
                return null;
            case "user/pipei":
                return match(me, p, null);
            case "user/htpipei":
                return match(me, p, opt(p, "huati"));
            case "user/hqxx":
            case "user/hqxxht": {
                Channel c = null;
                for (Channel x : channels.values()) if (x.name.equals(opt(p, "channerid"))) c = x;
                if (c == null || !(me.id.equals(c.one) || me.id.equals(c.two))) throw new Fail("房间不存在");
                String other = me.id.equals(c.one) ? c.two : c.one;
                if (other == null) throw new Fail("对方已离开");
                return user(users.get(other), me);
            }
            case "user/type_list":
                return maskTypes;
            case "user/face_zip": {
                List<Map<String, Object>> list = masks.get(opt(p, "type_id"));
                if (list == null) throw new Fail("分类不存在");
                return list;
            }
            case "friend/signup": {
                Account t = target(p, "friend_id");
                if (t == me) throw new Fail("不能添加自己为好友");
                if (friends.contains(pair(me, t))) throw new Fail("你们已经是好友了");
                requests.add(me.id + ">" + t.id);
                return null;
            }
            case "friend/operate":
                return operate(me, target(p, "friend_id"), opt(p, "action"));
            case "friend/set_alias":
                aliases.put(me.id + ">" + target(p, "friend_id").id, opt(p, "alias"));
                return null;
            case "friend/user_list": {
                List<Object> rows = new ArrayList<>();
                for (Account a : users.values())
                    if (friends.contains(pair(me, a)) && !blacklist.contains(me.id + ">" + a.id)) rows.add(row(a, me));
                return map("unread_count", String.valueOf(requestsTo(me).size()), "users", rows);
            }
            case "friend/signup_list": {
                List<Object> rows = new ArrayList<>();
                for (Account a : requestsTo(me)) rows.add(row(a, me));
                return map("unread_count", String.valueOf(rows.size()), "users", rows);
            }
            case "friend/defriend_list": {
                List<Object> rows = new ArrayList<>();
                for (String b : blacklist)
                    if (b.startsWith(me.id + ">")) rows.add(row(users.get(b.substring(b.indexOf('>') + 1)), me));
                return map("unread_count", String.valueOf(requestsTo(me).size()), "users", rows);
            }
            case "cron/force_update":
                return map("url", updateUrl, "version_code", versionCode, "switch_status", forceUpdate ? 1 : 0,
                        "update_info", "新版本 " + versionCode);
            case "qiniu/uptoken": {
                // A Qiniu upload token is a signed string that encodes a put policy and is made
                // with an account's keys. Here the token is 32 random hex digits that only this
                // process's upTokens map knows. It lasts 3600 seconds, and end_time is that expiry
                // in epoch seconds.
                String t = hex(random.nextLong()) + hex(random.nextLong());
                long end = System.currentTimeMillis() / 1000 + 3600;
                upTokens.put(t, end);
                return map("token", t, "end_time", String.valueOf(end));
            }
            default:
                throw new Fail("接口不存在");
        }
    }

    private Map<String, Object> register(Map<String, String> p) {
        String type = opt(p, "logintype");
        Account a = null;
        boolean created = false;
        if (type.equals("0")) {
            String mobile = opt(p, "mobile"), code = codes.get(mobile);
            if (mobile.isEmpty() || code == null || !code.equals(opt(p, "code"))) throw new Fail("验证码错误");
            codes.remove(mobile);
            for (Account x : users.values()) if (x.mobile.equals(mobile)) a = x;
            if (a == null) {
                a = newAccount();
                a.mobile = mobile;
                created = true;
            }
        } else if (type.equals("1") || type.equals("2") || type.equals("3")) {
            String uid = opt(p, "uid");
            if (uid.isEmpty()) throw new Fail("第三方账号无效");
            for (Account x : users.values()) if (x.logintype.equals(type) && x.uid.equals(uid)) a = x;
            if (a == null) {
                a = newAccount();
                a.uid = uid;
                a.logintype = type;
                a.nickname = opt(p, "nickname");
                a.img = opt(p, "img");
                created = true;
            }
            a.expiresIn = opt(p, "expires_in");
        } else {
            throw new Fail("登录方式错误");
        }
        a.imei = opt(p, "imei");
        a.deviceToken = opt(p, "device_token");
        if (a.token != null) byToken.remove(a.token);
        a.token = hex(random.nextLong()) + hex(random.nextLong());
        byToken.put(a.token, a);
        Map<String, Object> u = user(a, a);
        u.put("is_newperson", created ? "1" : "0");
        return u;
    }

    private Account newAccount() {
        Account a = new Account();
        a.id = String.valueOf(++userSeq);
        a.hxName = "meets" + a.id;
        a.hxPassword = hex(random.nextLong());
        users.put(a.id, a);
        byHx.put(a.hxName, a);
        return a;
    }

    private Object operate(Account me, Account t, String action) {
        switch (action) {
            case "pass":
                if (!requests.remove(t.id + ">" + me.id)) throw new Fail("好友请求不存在");
                requests.remove(me.id + ">" + t.id);
                friends.add(pair(me, t));
                return null;
            case "ignore":
                requests.remove(t.id + ">" + me.id);
                return null;
            case "delete":
                if (!friends.remove(pair(me, t))) throw new Fail("你们还不是好友");
                blacklist.remove(me.id + ">" + t.id);
                blacklist.remove(t.id + ">" + me.id);
                aliases.remove(me.id + ">" + t.id);
                aliases.remove(t.id + ">" + me.id);
                return null;
            case "defriend":
                if (!friends.contains(pair(me, t))) throw new Fail("你们还不是好友");
                blacklist.add(me.id + ">" + t.id);
                return null;
            case "again_add":
                if (!blacklist.remove(me.id + ">" + t.id)) throw new Fail("对方不在黑名单中");
                return null;
            default:
                throw new Fail("未知操作");
        }
    }

    private Map<String, Object> timeControl() {
        Map<String, Object> m = ok(null);
        m.put("time_status", timeOpen ? 1 : 0);
        m.put("time_info", timeInfo);
        m.put("notice_title", noticeTitle);
        m.put("notice_content", noticeContent);
        return m;
    }

    private Account target(Map<String, String> p, String key) {
        Account t = users.get(opt(p, key));
        if (t == null) throw new Fail("用户不存在");
        return t;
    }

    private static String pair(Account a, Account b) {
        return a.id.compareTo(b.id) < 0 ? a.id + "|" + b.id : b.id + "|" + a.id;
    }

    private List<Account> requestsTo(Account me) {
        List<Account> list = new ArrayList<>();
        for (String r : requests)
            if (r.endsWith(">" + me.id)) list.add(users.get(r.substring(0, r.indexOf('>'))));
        return list;
    }

    private static void toggle(Set<String> set, String id, String status) {
        if (status.equals("1")) set.add(id);
        else set.remove(id);
    }

    /** Everything the app reads of a user, as seen by viewer; never null. */
    private Map<String, Object> user(Account a, Account viewer) {
        boolean self = a == viewer;
        String rel = viewer.id + ">" + a.id;
        String friendStatus = friends.contains(pair(viewer, a)) ? (blacklist.contains(rel) ? "2" : "1")
                : requests.contains(rel) ? "0" : "-1";
        String age = "0", constellation = "";
        int sign = 0;
        long secs = Long.parseLong(a.birthday);
        if (secs != 0) {
            Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
            b.setTimeInMillis(secs * 1000);
            int m = b.get(Calendar.MONTH) + 1, d = b.get(Calendar.DAY_OF_MONTH);
            sign = d >= SIGN_START_DAY[m - 1] ? m % 12 + 1 : (m == 1 ? 1 : m);
            constellation = CONSTELLATIONS[sign];
            int years = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < (m - 1) * 100 + d) years--;
            age = String.valueOf(Math.max(0, years));
        }
        String alias = aliases.get(rel);
        return map("userid", a.id, "user_id", a.id, "username", a.id, "account_number", a.id,
                "mobile", self ? a.mobile : "", "token", self ? a.token : "", "nickname", a.nickname, "sex", a.sex, "img", a.img,
                "hx_username", a.hxName, "hx_password", self ? a.hxPassword : "", "expires_in", self ? a.expiresIn : "",
                "is_newperson", "0", "logintype", a.logintype, "uid", self ? a.uid : "", "birthday", a.birthday,
                "signature", a.signature, "dianzan_push", String.valueOf(a.praisedBy.size()),
                "pinglun_push", String.valueOf(a.pinglunBy.size()), "is_praised", a.praisedBy.contains(viewer.id) ? "1" : "0",
                "is_pinglun", a.pinglunBy.contains(viewer.id) ? "1" : "0", "alias", alias == null ? "" : alias,
                "relation", friends.contains(pair(viewer, a)) ? "1" : "0", "friend_status", friendStatus,
                "shield_status", shields.contains(rel) ? "1" : "0", "user_age", age, "constellation", constellation,
                "constellation_type", String.valueOf(sign));
    }

    /** A row of the friend, request and blacklist lists. */
    private Map<String, Object> row(Account a, Account viewer) {
        String alias = aliases.get(viewer.id + ">" + a.id);
        return map("user_id", a.id, "nickname", a.nickname, "alias", alias == null ? "" : alias, "user_img", a.img,
                "hx_username", a.hxName, "sex", a.sex, "shield_status", shields.contains(viewer.id + ">" + a.id) ? "1" : "0");
    }

    // ---------------------------------------------------------------- matching

    private Map<String, Object> match(Account me, Map<String, String> p, String topic) {
        String own = opt(p, "ownsex").isEmpty() ? me.sex : opt(p, "ownsex");
        String filter = topic == null && !opt(p, "sex").isEmpty() ? opt(p, "sex") : "0";
        leaveMatch(me.id, null);
        for (Channel c : channels.values()) {
            boolean fits = !c.closed && c.two == null && c.one != null && !c.one.equals(me.id)
                    && (topic == null ? c.topic == null : topic.equals(c.topic))
                    && !shields.contains(c.one + ">" + me.id) && !shields.contains(me.id + ">" + c.one)
                    && (c.filter.equals("0") || c.filter.equals(own)) && (filter.equals("0") || filter.equals(c.ownsex));
            if (fits) {
                c.two = me.id;
                return matching(c, "2");
            }
        }
        Channel c = new Channel();
        c.id = String.valueOf(++channelSeq);
        c.name = "meets" + c.id;
        c.topic = topic;
        c.one = me.id;
        c.filter = filter;
        c.ownsex = own;
        channels.put(c.id, c);
        return matching(c, "1");
    }

    private static Map<String, Object> matching(Channel c, String numpeople) {
        return map("channerid", c.name, "id", c.id, "numpeople", numpeople, "ownsex", c.ownsex, "sex", c.filter,
                "useridone", c.one, "useridtwo", c.two == null ? "" : c.two,
                "channer_keyone", c.name + "-" + c.one, "channer_keytwo", c.two == null ? "" : c.name + "-" + c.two);
    }

    /** The user leaves his match (only the one named channel, if given); a left match is never filled again. */
    private void leaveMatch(String userId, String channelName) {
        for (Iterator<Channel> it = channels.values().iterator(); it.hasNext(); ) {
            Channel c = it.next();
            if (channelName != null && !c.name.equals(channelName)) continue;
            if (userId.equals(c.one)) c.one = null;
            else if (userId.equals(c.two)) c.two = null;
            else continue;
            c.closed = true;
            if (c.one == null && c.two == null) it.remove();
        }
    }

    // ---------------------------------------------------------------- masks

    private void loadMasks() throws IOException {
        InputStream in = MeetsServer.class.getResourceAsStream("masks.json");
        if (in == null) in = new FileInputStream(new File("stubs/localserver/masks.json"));
        JsonArray types;
        try {
            types = gson.fromJson(new InputStreamReader(in, UTF8), JsonArray.class);
        } finally {
            in.close();
        }
        String created = String.valueOf(System.currentTimeMillis() / 1000);
        int colour = 0;
        for (JsonElement e : types) {
            JsonObject type = e.getAsJsonObject();
            String id = type.get("id").getAsString();
            maskTypes.add(map("id", id, "name", type.get("name").getAsString(), "status", "1", "create_time", created));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, JsonElement> mask : type.getAsJsonObject("masks").entrySet()) {
                String name = mask.getKey();
                JsonObject parts = mask.getValue().getAsJsonObject();
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                ZipOutputStream z = new ZipOutputStream(zip);
                String dir = name + "/" + name + "/";
                z.putNextEntry(new ZipEntry(name + "/"));
                z.putNextEntry(new ZipEntry(dir));
                JsonObject json = new JsonObject();
                json.add("parts", parts);
                z.putNextEntry(new ZipEntry(dir + name + ".json"));
                z.write(gson.toJson(json).getBytes(UTF8));
                byte[] thumb = null;
                for (Map.Entry<String, JsonElement> part : parts.entrySet()) {
                    String pn = part.getKey();
                    z.putNextEntry(new ZipEntry(dir + pn + "/"));
                    int frames = part.getValue().getAsJsonObject().get("photoCount").getAsInt();
                    for (int f = 1; f <= frames; f++) {
                        byte[] png = png(32, PALETTE[colour++ % PALETTE.length]);
                        if (thumb == null) thumb = png;
                        z.putNextEntry(new ZipEntry(dir + pn + "/" + pn + f + ".png"));
                        z.write(png);
                    }
                }
                z.close();
                files.put(name + ".zip", zip.toByteArray());
                files.put(name + ".png", thumb);
                list.add(map("type_id", id, "face_key", name + ".zip", "img_sn", name + ".png", "price", "0"));
            }
            masks.put(id, list);
        }
    }

    /** A size x size PNG: one solid disc of the colour on a clear ground. */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double r = size / 2.0;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean in = (x + 0.5 - r) * (x + 0.5 - r) + (y + 0.5 - r) * (y + 0.5 - r) <= r * r;
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
                raw.write(in ? 255 : 0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 6, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF8));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(UTF8));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- files and relay

    private void upload(HttpExchange ex, Map<String, String> p, byte[] body) throws Exception {
        String key = opt(p, "key");
        synchronized (this) {
            Long end = upTokens.get(opt(p, "token"));
            if (end == null || end < System.currentTimeMillis() / 1000) {
                send(ex, 401, "{\"error\":\"invalid token\"}".getBytes(UTF8), "application/json");
                return;
            }
            while (key.isEmpty() || files.containsKey(key) && p.get("key") == null) key = "u" + (++fileSeq);
            files.put(key, body);
        }
        // Qiniu reports the file's etag, which is URL-safe Base64 of a prefixed SHA-1 for small
        // files. This stub returns the plain lowercase hex SHA-1 of the whole request body, for
        // example 40 hex characters. A client that compares this against a locally computed Qiniu
        // etag sees a mismatch.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(body);
        StringBuilder hash = new StringBuilder();
        for (byte b : sha) hash.append(String.format("%02x", b));
        send(ex, 200, gson.toJson(map("key", key, "hash", hash.toString())).getBytes(UTF8), "application/json");
    }

    private Object relay(String path, Map<String, String> p, byte[] body) throws IOException {
        switch (path) {
            case "chat/login": {
                Account a = byHx.get(opt(p, "username"));
                if (a == null || !a.hxPassword.equals(opt(p, "password"))) throw new Fail("用户名或密码错误");
                return null;
            }
            case "chat/logout":
                return null;
            case "chat/send":
                return queue(p, map("kind", "message", "from", opt(p, "from"), "body", p.get("body")));
            case "chat/contact":
                if (!Arrays.asList("invite", "agree", "refuse", "delete").contains(opt(p, "type"))) throw new Fail("未知类型");
                return queue(p, map("kind", "contact", "from", opt(p, "from"), "type", opt(p, "type"), "reason", opt(p, "reason")));
            case "chat/file": {
                String name = new File(opt(p, "name")).getName();
                if (name.isEmpty()) name = "file";
                String dir = "media/" + (++fileSeq) + "/";
                files.put(dir + name, body);
                return map("url", base + dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            }
            case "chat/poll": {
                List<Map<String, Object>> list = inbox.remove(opt(p, "user"));
                return list == null ? new ArrayList<Object>() : list;
            }
            case "rtc/join": {
                int uid = opt(p, "uid").isEmpty() ? 0 : Integer.parseInt(opt(p, "uid"));
                // The Agora SDK also picks a uid when it is given 0, but this relay hands out
                // 1000001, 1000002 and so on from rtcSeq. The returned members list holds the uids
                // already in the channel, minus the caller's own.
                if (uid == 0) uid = ++rtcSeq;
                Set<Integer> members = rtc.get(opt(p, "channel"));
                if (members == null) rtc.put(opt(p, "channel"), members = new LinkedHashSet<>());
                List<Integer> others = new ArrayList<>(members);
                others.remove((Integer) uid);
                members.add(uid);
                return map("uid", uid, "members", others);
            }
            case "rtc/leave": {
                Set<Integer> members = rtc.get(opt(p, "channel"));
                if (members != null) {
                    members.remove(Integer.valueOf(opt(p, "uid")));
                    if (members.isEmpty()) rtc.remove(opt(p, "channel"));
                }
                leaveMatch(opt(p, "uid"), opt(p, "channel"));
                return null;
            }
            case "rtc/members": {
                Set<Integer> members = rtc.get(opt(p, "channel"));
                return members == null ? new ArrayList<Integer>() : new ArrayList<>(members);
            }
            default:
                throw new Fail("接口不存在");
        }
    }

    private Object queue(Map<String, String> p, Map<String, Object> item) {
        String to = opt(p, "to");
        if (!byHx.containsKey(to)) throw new Fail("用户不存在");
        List<Map<String, Object>> list = inbox.get(to);
        if (list == null) inbox.put(to, list = new ArrayList<>());
        list.add(item);
        return null;
    }

    private static String hex(long v) {
        return String.format("%016x", v);
    }
}
