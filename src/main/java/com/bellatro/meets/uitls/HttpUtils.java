/*
 * Wraps one OkHttp client and one Gson converter to send GET, form POST and multipart upload
 * requests to a server that answers with a JSON envelope of status, info and data, and to download
 * files into local directories. Each request is enqueued asynchronously. Its callback reads the
 * whole body, treats status 1 as success, and on status 100 logs the app out without calling the
 * listener. Otherwise it fills an ObjectResponse or ObjectListResponse for the caller's listener.
 * Single-object results are converted with a Class and delivered through Run.onUiSync, while list
 * results are converted with a reflective Type and passed straight from the OkHttp callback.
 * Downloads stream the body to a file only after isInsideDir and Contacts.checkFile approve the
 * target path, reporting progress and then a final FileResponse.
 */
package com.bellatro.meets.uitls;

import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.FileResponse;
import com.bellatro.meets.modle.ObjectListResponse;
import com.bellatro.meets.modle.ObjectResponse;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Iterator;

import net.qiujuer.genius.kit.handler.Run;
import net.qiujuer.genius.kit.handler.runable.Func;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具
 */
public class HttpUtils<T> {
    /**
     * Shared by every request this instance makes; both fields are created per HttpUtils object,
     * so code that creates a new HttpUtils for each request also gets a new client each time.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Converts the data string of successful responses, either to T through a Class or to a list
     * shape through a Type; Gson keeps no per-call state, so callbacks of concurrent requests can
     * use it together.
     */
    private Gson gson = new Gson();

    /**
     * doGet and both doPost variants call this on their builder before build(), so the header is
     * part of every request they send; the value is whatever token MySharedPreferencesTools holds
     * at the moment of the call.
     */
    public void add_Header(Request.Builder mbuilder) {
        mbuilder.addHeader("Warmauthorization", MySharedPreferencesTools.getInstance().getToken());
        // 不输出令牌内容
        LogUtils.e("Warmauthorization header added");
    }

    /**
     * 将url和参数拼接组合成url
     *
     * @param url    基础地址
     * @param params 参数
     * @return 拼接好的url
     */
    private String getGetUrl(String url, ArrayMap<String, String> params) {
        // Builds url?k1=v1&k2=v2 in the map's iteration order; params must not be null. Keys and
        // values are appended as given, and a null value becomes the text null through
        // StringBuffer.append.
        Iterator<String> keyIterator = params.keySet().iterator();
        StringBuffer sb = new StringBuffer(url);
        sb.append('?');
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String value = params.get(key);
            sb.append(key)
                    .append('=')
                    .append(value)
                    .append('&');
        }
        // Drops the last character, which is the trailing '&' after the final pair or, with an
        // empty map, the '?' itself. Example: url "/list" with page=2 and size=10, iterated in
        // that order, gives "/list?page=2&size=10&", trimmed to "/list?page=2&size=10"; with no
        // params the plain url comes back.
        String temp = sb.substring(0, sb.length() - 1);
        LogUtils.e(temp);
        return temp;


    }

    /**
     * get请求，返回ObjectResponse<T>数据
     *
     * @param url                     请求连接
     * @param params                  参数
     * @param cla                     返回数据的类型
     * @param onObjectSuccessListener 回调
     */
    public void doGet(String url, ArrayMap<String, String> params, Class<T> cla,
                      OnObjectSuccessListener<T> onObjectSuccessListener) {
        // Only flattens the params into the query string; sending, parsing and delivery all happen
        // in the three-argument doGet.
        doGet(getGetUrl(url, params), cla, onObjectSuccessListener);
    }

    /**
     * get请求，返回ObjectResponse<T>数据
     *
     * @param url                     请求连接
     * @param params                  参数
     * @param onObjectSuccessListener 回调
     */
    public void doGet(String url, ArrayMap<String, String> params, OnObjectSuccessListener<T> onObjectSuccessListener) {
        // Passes a null Class, so the response keeps status, info and the raw data string but t is
        // never filled; the OnObjectSuccessListener argument is what selects the Class overload
        // over the Type one.
        doGet(url, params, null, onObjectSuccessListener);
    }

    /**
     * get请求，得到ObjectResponse<T>数据
     *
     * @param url 只带参数，参数已拼接好
     * @param cla 返回数据的类型
     */
    public void doGet(final String url, Class<T> cla,
                      final OnObjectSuccessListener<T> onObjectSuccessListener) {
        LogUtils.e("url = " + url);
        // No method is set on this builder, so OkHttp's default GET is used; the header goes on
        // before build() so it is part of the request.
        Request.Builder mbuilder = new Request.Builder();
        add_Header(mbuilder);
        Request recordsrequest = mbuilder.url(url).build();
        Call call = okHttpClient.newCall(recordsrequest);
        // Created before enqueueing and captured by both callbacks; whichever callback OkHttp
        // invokes fills and delivers this one object.
        final ObjectResponse<T> objectResponse = new ObjectResponse<T>();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                // A transport failure such as no connection or a timeout assigns no code or
                // message here; resourse gets a marker text with the url so the listener can tell
                // which request failed.
                objectResponse.resourse = "error repuest,url:" + url;
                objectResponse.isSuccess = false;
                // The listener runs through Run.onUiSync; returning objectResponse only satisfies
                // the Func signature.
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        onObjectSuccessListener.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the entire body into memory whatever the HTTP status code is, so
                // a non-2xx reply is judged only by the status field inside its JSON.
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);

                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    // optInt yields 0 when status is missing or not numeric, so such a body takes
                    // the failure branch with code 0.
                    int status = jsonObject.optInt("status");
                    // Status 100 logs the app out and returns before the listener runs, so the
                    // caller receives no callback at all for this request.
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }
                    String info = jsonObject.optString("info");
                    // optString gives an empty string when data is absent; the raw text is kept in
                    // data so callers that passed no Class can parse it themselves.
                    String dataString = jsonObject.optString("data");
                    objectResponse.code = status;
                    objectResponse.message = info;
                    objectResponse.data = dataString;

                    // Only status 1 counts as success. Example:
                    // {"status":1,"info":"ok","data":{...}} with a Class gives isSuccess true and
                    // t parsed from data; {"status":0,"info":"bad"} gives isSuccess false, code 0
                    // and message "bad".
                    if (status == 1) {
                        if (cla != null) {
                            objectResponse.t = gson.fromJson(dataString, cla);
                        }
                        objectResponse.isSuccess = true;
                    } else {
                        objectResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    // Reached when the body is not a JSON object or Gson cannot map data to the
                    // Class; code and message are overwritten with 0 and the parser's text, while
                    // a data string already stored stays in place.
                    objectResponse.code = 0;
                    objectResponse.message = e.getMessage();
                    objectResponse.isSuccess = false;
                }
                // The raw body is stored on both the parsed and the failed path, so callers can
                // always inspect exactly what the server sent.
                objectResponse.resourse = resourse;
                // 回调
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        onObjectSuccessListener.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }
        });
    }

    /**
     * get 请求，返回列表
     *
     * @param url                         url连接
     * @param params                      参数
     * @param type                        列表类型
     * @param onObjectListSuccessListener 回掉
     */
    public void doGet(String url, ArrayMap<String, String> params, Type type,
                      OnObjectListSuccessListener<T> onObjectListSuccessListener) {
        // Same query-string flattening as the Class variant; the OnObjectListSuccessListener
        // argument selects the Type overload.
        doGet(getGetUrl(url, params), type, onObjectListSuccessListener);
    }

    /**
     * get请求, 返回列表
     *
     * @param url                         已经拼接好参数的url地址
     * @param onObjectListSuccessListener 回调
     */
    public void doGet(final String url, Type type,
                      final OnObjectListSuccessListener<T> onObjectListSuccessListener) {
        LogUtils.e("url = " + url);
        Request.Builder mbuilder = new Request.Builder();
        add_Header(mbuilder);
        Request recordsrequest = mbuilder.url(url).build();
        Call call = okHttpClient.newCall(recordsrequest);
        final ObjectListResponse<T> objectListResponse = new ObjectListResponse<T>();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                objectListResponse.resourse = "error repuest,url:" + url;
                objectListResponse.isSuccess = false;
                // Unlike the single-object variant, this listener is called directly on the thread
                // running OkHttp's callback, without Run.onUiSync, so listeners that touch views
                // have to switch threads themselves.
                onObjectListSuccessListener.onObjectListSuccess(objectListResponse);
            }

            @SuppressWarnings({"unchecked", "deprecation"})
            @Override
            public void onResponse(Response response) throws IOException {
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);
                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    int status = jsonObject.optInt("status");
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }
                    String info = jsonObject.optString("info");
                    objectListResponse.code = status;
                    objectListResponse.message = info;
                    if (status == 1) {
                        String data = jsonObject.optString("data");
                        // data is read only on status 1 and converted with the reflective Type,
                        // such as one built from a Gson TypeToken for a List; unlike
                        // ObjectResponse no separate data string is stored, only resourse.
                        objectListResponse.t = gson.fromJson(data, type);
                        objectListResponse.isSuccess = true;
                    } else {
                        objectListResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    objectListResponse.code = 0;
                    objectListResponse.message = e.getMessage();
                    objectListResponse.isSuccess = false;
                }
                objectListResponse.resourse = resourse;
                // Also delivered directly on the callback thread; after status 100 this line is
                // never reached.
                onObjectListSuccessListener.onObjectListSuccess(objectListResponse);
            }
        });

    }


    /**
     * post请求，无参数, 返回ObjectListResponse
     *
     * @param url     请求url
     * @param cla     列表泛型
     * @param listner 回调
     */
    public void doPost(String url, Class<T> cla, OnObjectListSuccessListener<T> listner) {
        // A Class is also a Type, and the OnObjectListSuccessListener argument makes this resolve
        // to the Type-based list overload; null params post an empty form.
        this.doPost(url, null, cla, listner);
    }

    /**
     * post请求，无参数, 返回ObjectListResponse
     *
     * @param url     请求url
     * @param listner 回调
     */
    public void doPost(String url, OnObjectListSuccessListener<T> listner) {
        // Both params and type are null, and the listener type picks the list overload.
        this.doPost(url, null, null, listner);
    }

    /**
     * post请求，返回ObjectListResponse
     *
     * @param url     请求url
     * @param params  参数
     * @param listner 回调
     */
    public void doPost(String url, ArrayMap<String, String> params, OnObjectListSuccessListener<T> listner) {
        // Forwards to the list overload with a null Type.
        this.doPost(url, params, null, listner);
    }

    /**
     * post请求，返回ObjectResponse<T>
     *
     * @param url     请求url
     * @param params  参数
     * @param listner 回调
     */
    public void doPost(String url, ArrayMap<String, String> params, OnObjectSuccessListener<T> listner) {
        // Forwards to the Class overload with cla null, so on success only the raw data string
        // comes back, not t.
        this.doPost(url, params, null, listner);
    }

    /**
     * post请求，返回ObjectResponse<T>
     *
     * @param url     请求url
     * @param params  参数
     * @param listner 回调
     */
    public void doPost(String url, ArrayMap<String, String> params, Class<T> cla, OnObjectSuccessListener<T> listner) {
        LogUtils.e("url = " + url);
        Request.Builder mbuilder = new Request.Builder()
                .url(url);
        add_Header(mbuilder);

        // With null or empty params an empty form body is posted.
        if (params != null && params.size() != 0) {
            // Each pair becomes a URL-encoded form field; a null value is sent as an empty field
            // rather than skipped, so the server still receives the key.
            FormEncodingBuilder mbody = new FormEncodingBuilder();
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                LogUtils.e(key + ":" + value);
                if (value == null) {
                    value = "";
                }
                mbody.add(key, value);
            }
            mbuilder.post(mbody.build());
        } else {
            // Calling post() even with no fields is what makes this request a POST instead of the
            // builder's default GET.
            mbuilder.post(new FormEncodingBuilder().build());
        }

        Request recordsrequest = mbuilder.build();

        Call call = okHttpClient.newCall(recordsrequest);
        // One response object per call, captured by the callbacks below; parsing follows the same
        // envelope rules as doGet.
        final ObjectResponse<T> objectResponse = new ObjectResponse<T>();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                objectResponse.resourse = "error repuest,url:" + url;
                // t is cleared explicitly on failure and the listener still runs through
                // Run.onUiSync with isSuccess false.
                objectResponse.t = null;
                objectResponse.isSuccess = false;
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        listner.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }

            @SuppressWarnings({"deprecation", "unchecked"})
            @Override
            public void onResponse(Response response) throws IOException {
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);
                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    int status = jsonObject.optInt("status");
                    // As in doGet, status 100 logs out and skips the callback entirely.
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }

                    String info = jsonObject.optString("info");
                    String dataString = jsonObject.optString("data");
                    objectResponse.code = status;
                    objectResponse.message = info;
                    objectResponse.data = dataString;
                    // With cla null the call still counts as success on status 1, but t is left
                    // untouched.
                    if (status == 1) {
                        if (cla != null) {
                            objectResponse.t = gson.fromJson(dataString, cla);
                        }
                        objectResponse.isSuccess = true;
                    } else {
                        objectResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    objectResponse.code = 0;
                    objectResponse.message = e.getMessage();
                    objectResponse.isSuccess = false;
                }
                objectResponse.resourse = resourse;
                // 回调
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        listner.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }
        });
    }

    /**
     * post 请求， 返回列表 ObjectListResponse
     *
     * @param url     请求url
     * @param type    返回类型
     * @param listner 回调
     */
    public void doPost(String url, Type type, OnObjectListSuccessListener<T> listner) {
        // Posts an empty form and converts data with the given Type.
        this.doPost(url, null, type, listner);
    }

    /**
     * post请求返回列表ObjectListResponse<T>
     */
    public void doPost(String url, ArrayMap<String, String> params, Type type,
                       OnObjectListSuccessListener<T> listner) {
        LogUtils.e("url=" + url);
        Request.Builder mbuilder = new Request.Builder()
                .url(url);
        add_Header(mbuilder);

        // With null or empty params an empty form body is posted.
        if (params != null && params.size() != 0) {
            FormEncodingBuilder mbody = new FormEncodingBuilder();
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                LogUtils.e(key + ":" + value);
                if (value == null) {
                    value = "";
                }
                // Fields are added in the map's iteration order, each null value as an empty
                // string.
                mbody.add(key, value);
            }
            mbuilder.post(mbody.build());
        } else {
            mbuilder.post(new FormEncodingBuilder().build());
        }

        Request recordsrequest = mbuilder.build();
        Call call = okHttpClient.newCall(recordsrequest);
        // Filled by whichever callback fires, and delivered without Run.onUiSync, like the list
        // GET.
        final ObjectListResponse<T> objectListResponse = new ObjectListResponse<T>();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                objectListResponse.resourse = "error repuest,url:" + url;
                objectListResponse.t = null;
                objectListResponse.isSuccess = false;
                // Delivered on the OkHttp callback thread with t null and isSuccess false.
                listner.onObjectListSuccess(objectListResponse);
            }

            @SuppressWarnings({"deprecation", "unchecked"})
            @Override
            public void onResponse(Response response) throws IOException {
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);
                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    int status = jsonObject.optInt("status");
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }

                    String info = jsonObject.optString("info");
                    objectListResponse.code = status;
                    objectListResponse.message = info;
                    if (status == 1) {
                        String data = jsonObject.optString("data");
                        // Example: data "[{...},{...}]" with a List Type gives a two-element list
                        // in t; data that does not fit the Type throws JsonSyntaxException and
                        // ends in the catch with code 0.
                        objectListResponse.t = gson.fromJson(data, type);
                        objectListResponse.isSuccess = true;
                    } else {
                        objectListResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    objectListResponse.code = 0;
                    objectListResponse.message = e.getMessage();
                    objectListResponse.isSuccess = false;
                }

                objectListResponse.resourse = resourse;
                listner.onObjectListSuccess(objectListResponse);
            }
        });
    }

    /**
     * 文件上传
     *
     * @param params    参数
     * @param file      文件
     * @param url       完整的url
     * @param key       文件的key
     * @param listener  返回回调
     */
    public void doPostWithFile(final String url, File file, String key,
                               ArrayMap<String, String> params,
                               final OnObjectSuccessListener<T> listener) {
        // Forwards with a null Class, so only status, info and the raw data string come back.
        doPostWithFile(url, file, key, params, null, listener);
    }

    /**
     * 文件上传
     *
     * @param url       完整的url
     * @param file      文件
     * @param key       文件的key
     * @param listener  返回回调
     */
    public void doPostWithFile(String url, File file, String key, final OnObjectSuccessListener<T> listener) {
        // No extra form fields and no Class, so t stays null.
        doPostWithFile(url, file, key, null, null, listener);
    }

    /**
     * 文件上传
     *
     * @param url       完整的url
     * @param file      文件
     * @param key       文件的key
     * @param cla       返回数据的类型
     * @param listener  返回回调
     */
    public void doPostWithFile(String url, File file, String key, Class<T> cla, final OnObjectSuccessListener<T> listener) {
        // No extra form fields; on status 1 data is converted to cla.
        doPostWithFile(url, file, key, null, cla, listener);
    }

    /**
     * 文件上传
     *
     * @param url       完整的url
     * @param file      文件
     * @param key       文件的key
     * @param params    参数
     * @param cla       返回的数据类型
     * @param listener  返回回调
     */
    public void doPostWithFile(String url, File file, String key, ArrayMap<String, String> params, Class<T> cla,
                               final OnObjectSuccessListener<T> listener) {
        // Wraps the file in a one-element array so single-file and multi-file uploads share one
        // request builder.
        doPostWithFile(url, new File[]{
                file
        }, key, params, cla, listener);
    }

    /**
     * 文件上传
     *
     * @param files     文件集合
     * @param key       文件key
     * @param params    参数
     * @param url       url
     * @param cla       数据类型
     * @param listener  返回回调
     */
    public void doPostWithFile(String url, File[] files, String key, ArrayMap<String, String> params,
                               Class<T> cla, final OnObjectSuccessListener<T> listener) {

        // Builds a multipart/form-data body in which each file is its own part under the same
        // field name key, with its file name as filename. Example: key "img" with a.jpg and b.jpg
        // gives two parts both named img.
        MultipartBuilder mbody = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (File file : files) {
            // Every file is sent as application/octet-stream whatever its extension; the part's
            // content is read from the File when OkHttp writes the request body.
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            mbody.addPart(Headers.of("Content-Disposition",
                    "form-data; name=\"" + key + "\";filename=\"" + file.getName() + "\""), fileBody);
        }

        if (params != null && params.size() != 0) {
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String keyNew = iterator.next();
                String value = params.get(keyNew);
                LogUtils.e(keyNew + ":" + value);
                // Plain fields follow the file parts as parts that carry only a name;
                // RequestBody.create(null, value) gives them no Content-Type header, and null
                // values become empty parts.
                Headers heades = Headers.of("Content-Disposition", "form-data; name=\"" + keyNew + "\"");
                if (value == null) {
                    value = "";
                }
                RequestBody paramsBody = RequestBody.create(null, value);
                mbody.addPart(heades, paramsBody);
            }
        }

        RequestBody requestBody = mbody.build();
        // Built from a fresh builder and sent as POST with the multipart body.
        Request request = new Request.Builder().url(url)
                .post(requestBody)
                .build();

        Call call = okHttpClient.newCall(request);
        final ObjectResponse<T> objectResponse = new ObjectResponse<T>();
        // Parsing and delivery match doPost with a Class: status 100 logs out with no callback,
        // status 1 sets isSuccess and, when cla is given, t.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                objectResponse.resourse = "error repuest,url:" + url;
                objectResponse.t = null;
                objectResponse.isSuccess = false;
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        listener.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }

            @SuppressWarnings({"deprecation", "unchecked"})
            @Override
            public void onResponse(Response response) throws IOException {
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);

                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    int status = jsonObject.optInt("status");
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }

                    String info = jsonObject.optString("info");
                    String dataString = jsonObject.optString("data");
                    objectResponse.code = status;
                    objectResponse.message = info;
                    objectResponse.data = dataString;
                    if (status == 1) {
                        if (cla != null) {
                            objectResponse.t = gson.fromJson(dataString, cla);
                        }
                        objectResponse.isSuccess = true;
                    } else {
                        objectResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    objectResponse.code = 0;
                    objectResponse.message = e.getMessage();
                    objectResponse.isSuccess = false;
                }
                objectResponse.resourse = resourse;
                // 回调
                Run.onUiSync(new Func<ObjectResponse<T>>() {
                    @Override
                    public ObjectResponse<T> call() {
                        listener.onObjectSuccess(objectResponse);
                        return objectResponse;
                    }
                });
            }
        });
    }

    /**
     * 文件上传
     *
     * @param url       连接
     * @param file      文件
     * @param key       文件的key
     * @param type      数据类型
     * @param listener  回调
     */
    public void doPostWithFile(final String url, final File file, final String key, final Type type, final OnObjectListSuccessListener<T> listener) {
        // Forwards with no extra form fields.
        doPostWithFile(url, file, key, null, type, listener);
    }

    /**
     * 文件上传
     *
     * @param url       连接
     * @param file      文件
     * @param key       文件的key
     * @param params    参数
     * @param type      数据类型
     * @param listener  回调
     */
    public void doPostWithFile(String url, File file, String key, ArrayMap<String, String> params,
                               Type type, final OnObjectListSuccessListener<T> listener) {
        // One-element array, as in the Class variant.
        doPostWithFile(url, new File[]{
                file
        }, key, params, type, listener);
    }

    /**
     * 文件上传
     *
     * @param url       连接
     * @param files     文件
     * @param key       key
     * @param params    参数
     * @param type      数据类型
     * @param listener  回调
     */
    public void doPostWithFile(String url, File[] files, String key, ArrayMap<String, String> params,
                               Type type, final OnObjectListSuccessListener<T> listener) {
        // Same multipart layout as the Class variant: one part per file under key, then one part
        // per param; unlike that variant, params are not logged here.
        MultipartBuilder mbody = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (File file : files) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            mbody.addPart(Headers.of("Content-Disposition",
                    "form-data; name=\"" + key + "\";filename=\"" + file.getName() + "\""), fileBody);
        }

        if (params != null && params.size() != 0) {
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String keyNew = iterator.next();
                String value = params.get(keyNew);
                Headers heades = Headers.of("Content-Disposition", "form-data; name=\"" + keyNew + "\"");
                if (value == null) {
                    value = "";
                }
                RequestBody paramsBody = RequestBody.create(null, value);
                mbody.addPart(heades, paramsBody);
            }
        }

        RequestBody requestBody = mbody.build();
        Request request = new Request.Builder().url(url)
                .post(requestBody)
                .build();

        Call call = okHttpClient.newCall(request);
        final ObjectListResponse<T> objectListResponse = new ObjectListResponse<T>();
        // Delivery matches the list POST: the listener is called directly on the callback thread,
        // and status 1 converts data with type.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                e.printStackTrace();
                objectListResponse.resourse = "error repuest,url:" + url;
                objectListResponse.t = null;
                objectListResponse.isSuccess = false;
                listener.onObjectListSuccess(objectListResponse);
            }

            @SuppressWarnings({"deprecation", "unchecked"})
            @Override
            public void onResponse(Response response) throws IOException {
                String resourse = response.body().string();
                LogUtils.e("resourse = " + resourse);

                try {
                    JSONObject jsonObject = new JSONObject(resourse);
                    int status = jsonObject.optInt("status");
                    if (status == 100) {
                        MyApplication.appLogout();
                        return;
                    }

                    String info = jsonObject.optString("info");
                    objectListResponse.code = status;
                    objectListResponse.message = info;
                    if (status == 1) {
                        String data = jsonObject.optString("data");
                        objectListResponse.t = gson.fromJson(data, type);
                        objectListResponse.isSuccess = true;
                    } else {
                        objectListResponse.isSuccess = false;
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    objectListResponse.code = 0;
                    objectListResponse.message = e.getMessage();
                    objectListResponse.isSuccess = false;
                }

                objectListResponse.resourse = resourse;
                // 回调

                listener.onObjectListSuccess(objectListResponse);
            }
        });
    }

    /**
     * 资料包的下载方法
     *
     * @param url      资料包的下载地址
     * @param fileName 资料包名称
     */
    public void doDownload(final String url, final String fileName, final OnFileDownloadListener onFileDownloadListener) {
        // The download address is url and fileName joined with no separator, so url must end where
        // the name begins, for example a url ending in /files/ plus a.zip; the same fileName is
        // reused as the local name in the zip directory.
        final String downloadurl = url + fileName;
        LogUtils.e("downloadurl:" + downloadurl);

        final FileResponse fileResponse = new FileResponse();
        // parentPath is set before the request, so the listener sees it even when the download
        // fails.
        fileResponse.parentPath = Contacts.getZipDir();

        Request request = new Request.Builder().url(downloadurl).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Response response) throws IOException {
                // The server's declared body size, used below as the divisor for the percentage.
                long total = response.body().contentLength();
                int current = 0;
                InputStream is = response.body().byteStream();
                String filePath = Contacts.getZipDir() + "/" + fileName;
                LogUtils.e("filePath:" + filePath);
                // The gates run left to right: an HTTP 2xx status, a canonical path that stays
                // inside the zip directory, then Contacts.checkFile; && short-circuits, so
                // checkFile is only consulted for paths that passed isInsideDir.
                boolean fileStatus = response.isSuccessful() && isInsideDir(Contacts.getZipDir(), filePath) && Contacts.checkFile(filePath);
                // If the server answers an error status, the target path escapes the zip directory
                // or Contacts.checkFile rejects it, the body is closed unread. The listener still
                // gets isSuccess false.
                if (fileStatus) {
                    // FileOutputStream truncates an existing file of the same name, so a repeated
                    // download overwrites it.
                    FileOutputStream fos = new FileOutputStream(filePath);
                    // One progress object is created per download and reused for every chunk, so a
                    // listener that keeps the reference sees its value change.
                    FileResponse.DownloadProgress progress = fileResponse.new DownloadProgress();
                    progress.fileName = fileName;

                    byte[] buffer = new byte[1024];
                    int n;
                    // read may return fewer than 1024 bytes, so n, not the buffer length, is
                    // written and added to current; -1 marks the end of the body.
                    while ((n = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);//写文件
                        current += n;
                        // 100L makes the product a long so current * 100 cannot overflow int once
                        // current passes about 21 million bytes. Example: total 4096 after two
                        // reads of 1024 gives current 2048 and progress 50.
                        progress.progress = (int) (current * 100L / total);
                        // Called once per chunk on the OkHttp callback thread, so a large file
                        // produces many calls carrying equal or rising percentages.
                        onFileDownloadListener.OnDownLoading(progress);
                    }
                    // The result fields are set only after the file is flushed and both streams
                    // are closed.
                    fos.flush();
                    fos.close();
                    is.close();
                    fileResponse.isSuccess = true;
                    fileResponse.fileName = fileName;
                    fileResponse.filePath = filePath;
                } else {
                    is.close();
                    fileResponse.isSuccess = false;
                }
                // The final callback for this path, sent whether the file was written or rejected.
                onFileDownloadListener.onFileSuccess(fileResponse);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                // On a network failure fileName and filePath stay unset and only parentPath is
                // filled.
                fileResponse.isSuccess = false;
                onFileDownloadListener.onFileSuccess(fileResponse);
            }
        });

    }

    /**
     * 聊天附件的下载
     *
     * @param downloadurl            附件的下载地址
     * @param fileName               保存的文件名
     * @param onFileDownloadListener 回调
     */
    public void doChatDownload(final String downloadurl, final String fileName, final OnFileDownloadListener onFileDownloadListener) {
        // Unlike doDownload, the given address is used as is; fileName only names the local file
        // in the chat cache directory.
        LogUtils.e("downloadurl:" + downloadurl);

        final FileResponse fileResponse = new FileResponse();
        fileResponse.parentPath = Contacts.getChatCacheDir();

        Request request = new Request.Builder().url(downloadurl).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Response response) throws IOException {
                long total = response.body().contentLength();
                int current = 0;
                InputStream is = response.body().byteStream();
                String filePath = Contacts.getChatCacheDir() + "/" + fileName;
                LogUtils.e("filePath:" + filePath);
                // Same three gates as doDownload, checked against the chat cache directory.
                boolean fileStatus = response.isSuccessful() && isInsideDir(Contacts.getChatCacheDir(), filePath) && Contacts.checkFile(filePath);
                // The file is written only when the server answers a success status and it resolves
                // inside the chat cache directory and passes Contacts.checkFile. Otherwise the body
                // is closed unread and isSuccess is false.
                if (fileStatus) {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    FileResponse.DownloadProgress progress = fileResponse.new DownloadProgress();
                    progress.fileName = fileName;

                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);//写文件
                        current += n;
                        // Same long arithmetic as doDownload; for example total 1000 and current
                        // 250 give 25.
                        progress.progress = (int) (current * 100L / total);
                        onFileDownloadListener.OnDownLoading(progress);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    fileResponse.isSuccess = true;
                    fileResponse.fileName = fileName;
                    fileResponse.filePath = filePath;
                } else {
                    is.close();
                    fileResponse.isSuccess = false;
                }
                // Sent once the file is written or rejected, on the OkHttp callback thread.
                onFileDownloadListener.onFileSuccess(fileResponse);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.e("error:" + e.getMessage());
                fileResponse.isSuccess = false;
                onFileDownloadListener.onFileSuccess(fileResponse);
            }
        });

    }


    /**
     * 判断文件路径是否位于指定目录之内
     */
    private static boolean isInsideDir(String dir, String filePath) throws IOException {
        // getCanonicalPath resolves . and .. segments and, where they exist, symbolic links, so
        // the directory and the target are compared in the same resolved form.
        String base = new File(dir + "/").getCanonicalPath();
        // The trailing separator keeps sibling directories out: /data/zipper/a.zip starts with
        // /data/zip but not with /data/zip/.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        String target = new File(filePath).getCanonicalPath();
        // The target must be strictly longer than base, so only entries below the directory pass.
        // Example: dir /data/zip with fileName ../x.zip resolves to /data/x.zip and fails, while
        // a.zip resolves to /data/zip/a.zip and passes.
        return target.startsWith(base) && target.length() > base.length();
    }

    /**
     * Receives the ObjectResponse of one single-object request; on status 100 it is not called.
     */
    public interface OnObjectSuccessListener<T> {
        void onObjectSuccess(ObjectResponse<T> objectResponse);
    }

    /**
     * Receives the ObjectListResponse of a list request, called on the OkHttp callback thread.
     */
    public interface OnObjectListSuccessListener<T> {
        void onObjectListSuccess(ObjectListResponse<T> objectListResponse);
    }

    /**
     * OnDownLoading fires for each chunk written; onFileSuccess then delivers the final
     * FileResponse, on failure as well as on success.
     */
    public interface OnFileDownloadListener {
        void onFileSuccess(FileResponse fileResponse);

        void OnDownLoading(FileResponse.DownloadProgress progress);
    }


}
