/*
 * Shows images in ImageViews from URLs, storage keys, files, content URIs, bitmaps, drawables and
 * resources, uploads images to Qiniu cloud storage, opens the system camera or gallery, and sizes
 * chat images. A bare key is turned into a full URL by prefixing Contacts.base_qiniu_Url and
 * appending a parameter suffix. Each upLoad overload goes through getQiniuToken, which reuses a
 * token cached in MySharedPreferencesTools or fetches a fresh one, stores it in the shared static
 * Contacts.qiniuToken, and only then runs the upload. The camera and album methods deliver their
 * results to the caller's onActivityResult under request codes from Contacts. The sizing helpers
 * fit images inside a box of 2/5 screen width by 3/10 screen height.
 */
package com.bellatro.meets.uitls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.ObjectResponse;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ImageUtils {
    /**
     *          UniversalImageLoader
     *          图像加载
     */

    /**
     * imageview图片显示
     * @param imageUrl
     * @param imageview
     */
    public static void displayImage(String imageUrl, ImageView imageview){
        // The branches below are substring tests, so any value containing "http" anywhere, https
        // included, goes to the loader unchanged.
        LogUtils.e("imageUrl:"+imageUrl);
        if (imageUrl.contains("http")){
            ImageLoader.getInstance().displayImage(imageUrl, imageview);
        } else if (imageUrl.contains("file")){
            ImageLoader.getInstance().displayImage(imageUrl, imageview);
        } else {
            // Anything else is treated as a storage key: "a.jpg" becomes base URL + "a.jpg" + the
            // high-quality parameter suffix.
            ImageLoader.getInstance().displayImage(Contacts.base_qiniu_Url + imageUrl+Contacts.qiniuImageParams_high, imageview);

        }
    }

    public static void displayChatImage(String imageUrl, ImageView imageview){
        // Options are built on every call: memory caching, EXIF orientation applied, ARGB_8888
        // colour, and corners rounded with a 20 px radius.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(20))//设置圆角
                .build();
        LogUtils.e("imageUrl:"+imageUrl);
        // Unlike displayImage(String, ...), the value is used as is, with no key expansion.
        ImageLoader.getInstance().displayImage(imageUrl, imageview, options);
    }

    /**
     * imageview图片显示
     * @param imageUrl
     * @param imageview
     */
    public static void displayHeadImage(String imageUrl, ImageView imageview){
        // Only "http" is checked here, so a value containing "file" but not "http" takes the key
        // branch.
        if (imageUrl.contains("http")){
            ImageLoader.getInstance().displayImage(imageUrl, imageview);
        } else {
            // Appends qiniuImageParams rather than the _high suffix that displayImage uses.
            ImageLoader.getInstance().displayImage(Contacts.base_qiniu_Url + imageUrl+Contacts.qiniuImageParams, imageview);
        }
    }

    /**
     * imageview图片显示
     * @param bitmap
     * @param imageview
     */
    public static void displayImage(Bitmap bitmap, ImageView imageview){
        imageview.setImageBitmap(bitmap);

    }

    /**
     * imageview图片显示
     * @param drawable
     * @param imageview
     */
    public static void displayImage(Drawable drawable, ImageView imageview) {
        imageview.setImageDrawable(drawable);
    }

    /**
     * imageview图片显示
     * @param res
     * @param imageview
     */
    public static void displayImage(int res, ImageView imageview) {
        imageview.setImageResource(res);
    }

    /**
     * imageview图片显示
     * @param file
     * @param imageview
     */
    public static void displayImage(File file, ImageView imageview) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Decodes the whole file at full resolution on the calling thread, and the result goes
            // to setImageBitmap even if decoding returned null.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            displayImage(bitmap,imageview);
        } catch (IOException e) {
            // An IOException, for example a missing file, is only printed, and the view keeps its
            // current image.
            e.printStackTrace();
        }
    }
    /**
     * imageview图片显示
     * @param uri
     * @param imageview
     */
    public static void displayImage(Uri uri, ImageView imageview) {

        Bitmap bitmap = null;
        try {
            InputStream in = MyApplication.getContext().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The view is updated only when decoding produced a bitmap.
        if (bitmap!=null){
            imageview.setImageBitmap(bitmap);
        }
    }



    /**
     *          七牛云上传
     *
     */

    /**
     * 图片上传结果回调接口
     */
    public interface OnImageUploadCallback{
        /**
         * 图片上传成功
         * @param key 文件名
         */
        public void  onImageUploadSuccess(String key);

        /**
         * 图片上传进度
         * @param progress 百分比
         */
        public void onUpLoadProgress(int progress);
    }
    /**
     * 上传前准备七牛token：本地保存的未到期就直接用，否则向服务器获取，然后上传
     */
    private static void getQiniuToken(final Runnable upLoad) {
        final MySharedPreferencesTools tools = MySharedPreferencesTools.getInstance();
        // The stored end time is in seconds and needs a 60-second margin: with an end time of 1000
        // and a current time of 930, 1000 > 990 reuses the token, while at 945 it is fetched
        // again.
        if (!TextUtils.isEmpty(tools.getQiniu_token_end_time()) && Long.parseLong(tools.getQiniu_token_end_time()) > System.currentTimeMillis() / 1000 + 60) {
            // Copies the cached token into the static field that the upload closure reads.
            Contacts.qiniuToken = tools.getQiniu_token();
            // When the token is cached, the upload starts right away on the caller's thread.
            upLoad.run();
            return;
        }
        // Otherwise it requests a token from qiniuUrl + "uptoken" with no parameters, and the
        // upload starts only inside the success callback.
        new HttpUtils().doPost(Contacts.qiniuUrl + "uptoken", null, new HttpUtils.OnObjectSuccessListener() {
            @Override
            public void onObjectSuccess(ObjectResponse objectResponse) {
                try {
                    JSONObject jsonObject = new JSONObject(objectResponse.data);
                    // One assignment both sets Contacts.qiniuToken and saves the same value in
                    // preferences.
                    tools.setQiniu_token(Contacts.qiniuToken = jsonObject.optString("token"));
                    // end_time is kept as a string and is parsed as seconds on the next call.
                    tools.setQiniu_token_end_time(jsonObject.optString("end_time"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when parsing fails, and then the upload uses whatever
                // Contacts.qiniuToken already held.
                upLoad.run();
            }
        });
    }

    public static void upLoad(File file, final OnImageUploadCallback onImageUploadCallback) {
        // The manager is created per call and used inside the closure once a token is ready.
        UploadManager uploadManager = new UploadManager();
        getQiniuToken(new Runnable() { public void run() {
        // No key is passed, so the stored name is taken from the "key" field of the server
        // response; the token is read when the closure runs, after getQiniuToken has set it.
        uploadManager.put(file, null, Contacts.qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                LogUtils.e(key + ",\r\n " + info + ",\r\n " + res);
                // A null response body is reported through the success callback with an empty key,
                // so callers can tell failure only by checking for "".
                if (res == null) {
                    onImageUploadCallback.onImageUploadSuccess("");
                } else {
                    onImageUploadCallback.onImageUploadSuccess(res.optString("key"));
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            public void progress(String key, double percent) {
                // Turns the 0..1 fraction into a whole percent by cutting at the decimal point:
                // 0.5 gives "50.0", which becomes 50.
                String[] baifen = String.valueOf(percent * 100).split("\\.");
                int baifenbi = Integer.parseInt(baifen[0]);
                onImageUploadCallback.onUpLoadProgress(baifenbi);
            }
        }, null));
        }});
    }

    /**
     * Same flow as the File overload, with the local file given by its path.
     */
    public static void upLoad(String path, final OnImageUploadCallback onImageUploadCallback) {

        UploadManager uploadManager = new UploadManager();
        getQiniuToken(new Runnable() { public void run() {
        uploadManager.put(path, null, Contacts.qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                LogUtils.e(key + ",\r\n " + info + ",\r\n " + res);
                if (res == null) {
                    onImageUploadCallback.onImageUploadSuccess("");
                } else {
                    onImageUploadCallback.onImageUploadSuccess(res.optString("key"));
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            public void progress(String key, double percent) {
                String[] baifen = String.valueOf(percent * 100).split("\\.");
                int baifenbi = Integer.parseInt(baifen[0]);
                onImageUploadCallback.onUpLoadProgress(baifenbi);
            }
        }, null));
        }});
    }

    /**
     * Same flow, uploading an in-memory byte array.
     */
    public static void upLoad(byte[] bytes, final OnImageUploadCallback onImageUploadCallback) {

        UploadManager uploadManager = new UploadManager();
        getQiniuToken(new Runnable() { public void run() {
        uploadManager.put(bytes, null, Contacts.qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                LogUtils.e(key + ",\r\n " + info + ",\r\n " + res);
                if (res == null) {
                    onImageUploadCallback.onImageUploadSuccess("");
                } else {
                    onImageUploadCallback.onImageUploadSuccess(res.optString("key"));
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            public void progress(String key, double percent) {
                String[] baifen = String.valueOf(percent * 100).split("\\.");
                int baifenbi = Integer.parseInt(baifen[0]);
                onImageUploadCallback.onUpLoadProgress(baifenbi);
            }
        }, null));
        }});
    }

    public static void upLoad(Bitmap bitmap, final OnImageUploadCallback onImageUploadCallback) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes to JPEG at quality 100 before the token is fetched, so the bytes are sent rather
        // than any source file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        UploadManager uploadManager = new UploadManager();
        getQiniuToken(new Runnable() { public void run() {
        // toByteArray runs inside the closure, after the token is ready, and reads the stream
        // filled above.
        uploadManager.put(baos.toByteArray(), null, Contacts.qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                LogUtils.e(key + ",\r\n " + info + ",\r\n " + res);
                if (res == null) {
                    onImageUploadCallback.onImageUploadSuccess("");
                } else {
                    onImageUploadCallback.onImageUploadSuccess(res.optString("key"));
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            public void progress(String key, double percent) {
                String[] baifen = String.valueOf(percent * 100).split("\\.");
                int baifenbi = Integer.parseInt(baifen[0]);
                onImageUploadCallback.onUpLoadProgress(baifenbi);
            }
        }, null));
        }});
    }

    /**
     * If the URI can't be opened or decoded, only a toast is shown, the callback is never called
     * and false is returned.
     */
    public static boolean upLoad(Uri uri, final OnImageUploadCallback onImageUploadCallback) {

        Bitmap bitmap = null;
        try {
            InputStream in = MyApplication.getContext().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap!=null){
            // The decoded image is re-encoded through upLoad(Bitmap, ...), so the uploaded data is
            // always JPEG whatever the source format.
            upLoad(bitmap, onImageUploadCallback);
        } else {
            ToastUtils.showToast("图片上传失败");
        }
        // True means only that an upload was started, not that it finished.
        return bitmap != null;
    }

    /**
     *          打开系统相机拍摄头像
     *
     */
    public static void openCamera(Activity activity){
        // The photo path has a fixed name in the image cache directory, so each capture overwrites
        // the last one.
        String picturePath = Contacts.getImageCacheDir() + Contacts.handImageName;
        boolean filestatus = Contacts.checkFile(picturePath);

        // When checkFile reports false, no camera is started.
        if (filestatus) {
            File my_Pictures = new File(picturePath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定开启系统相机的Action
            Uri u = Uri.fromFile(my_Pictures);

            intent.putExtra("orientation",0);
            // EXTRA_OUTPUT makes the camera write the full photo to picturePath instead of
            // returning a thumbnail in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);

            // The result comes back with CHANGEIMAGEBYCAMERA, and since no path is returned, the
            // caller rebuilds it from Contacts.
            activity.startActivityForResult(intent, Contacts.CHANGEIMAGEBYCAMERA);
        }
    }

    /**
     *          打开系统相册选择图片
     *
     */
    public static void openAbulm(Activity activity){
        // Picks from external image storage, and the chosen content URI arrives in the result
        // under CHANGEIMAGEBYABULM.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, Contacts.CHANGEIMAGEBYABULM);

    }

    /**
     *          打开系统照相机拍摄聊天照片
     *
     */
    public static String openChatCamera(Activity activity) {

        // Stays empty when the directory check fails or file creation throws, so an empty return
        // means no camera was started.
        String chatFilePath = "";

        String picturePath = Contacts.getChatCacheDir();
        boolean filestatus = Contacts.checkDir(Contacts.getChatCacheDir());
        if (filestatus) {
            File file = new File(picturePath);
            try {
                // The timestamp gives each chat photo its own file, unlike the fixed name in
                // openCamera.
                File tempFile = new File(file, "chat" + System.currentTimeMillis() + ".jpg");
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 指定开启系统相机的Action
                Uri u = Uri.fromFile(tempFile);

                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);

                // Uses the same request code as openCamera, so onActivityResult cannot tell the
                // two apart by code.
                activity.startActivityForResult(intent, Contacts.CHANGEIMAGEBYCAMERA);
                // Returned so the caller can read the photo once the result arrives.
                chatFilePath = tempFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return chatFilePath;
    }

    /**
     *          打开系统相册选择聊天图片
     */
    public static  void openChatAbulm(Activity activity){
        // Same intent and request code as openAbulm.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, Contacts.CHANGEIMAGEBYABULM);

    }


    /**
     * Fits w by h into the box while keeping its aspect ratio. On a 1000x2000 screen the box is
     * 400x600, and a 100x200 image gives a tempHeight of 800, which exceeds 600, so the result is
     * 300x600.
     */
    public static float[] getWidthAndHeight(int w,int h){
        float maxWidth= MyApplication.getWidth() * 2f /5f;
        float maxHeight= MyApplication.getHeight() * 3f /10f;
        float[] wh = new float[2];
        // Height after scaling the width to maxWidth; if that height is too tall, both sides are
        // scaled down by maxHeight / tempHeight.
        float tempHeight = maxWidth / w * h;
        if(tempHeight > maxHeight) {
            wh[0] = maxHeight / tempHeight * maxWidth;
            wh[1] = maxHeight;
        } else {
            wh[0] = maxWidth;
            wh[1] = tempHeight;
        }
        return  wh;
    }




    public static Bitmap getScaleBitmap(String filePath) {
        LogUtils.e("path:"+filePath);
       float maxWidth= MyApplication.getWidth() * 2f /5f;
       float maxHeight= MyApplication.getHeight() * 3f /10f;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated, only outWidth and outHeight are filled.
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, opt);



        int bmpWidth = opt.outWidth;
        int bmpHeight = opt.outHeight;

        float maxWidthScale= bmpWidth / maxWidth;
        float maxHeightScale= bmpHeight / maxHeight;

        // Takes the smaller ratio, so one side is at least as large as the box: a 2000x1200 image
        // in a 400x600 box gives ratios 5 and 2, so the scale is 2 and the result is 1000x600.
        float scale=Math.min(maxWidthScale,maxHeightScale);


        BitmapFactory.Options options = new BitmapFactory.Options();
        // The cast truncates, and values below 1 become 0, which the decoder treats as no
        // subsampling; the decoder may also round down to a power of two.
        options.inSampleSize= (int) scale;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns {width, height} from a bounds-only decode, without loading pixels.
     */
    public static int[] getBitmapWH(String filePath) {
        int[] out=new int[2];
        LogUtils.e("path:"+filePath);
         BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        out[0]=opt.outWidth;
        out[1]=opt.outHeight;
        return out;
    }

    public static Bitmap getScaleBitmap(Bitmap bitmapResoce) {

        float maxWidth= MyApplication.getWidth() * 2f /5f;
        float maxHeight= MyApplication.getHeight() * 3f /10f;

        int bmpWidth = bitmapResoce.getWidth();
        int bmpHeight = bitmapResoce.getHeight();
        float maxWidthScale= bmpWidth / maxWidth;
        float maxHeightScale= bmpHeight / maxHeight;
        // Same ratio rule as the file version.
        float scale=Math.min(maxWidthScale,maxHeightScale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize= (int) scale;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes at JPEG quality 50 first, so the result is both subsampled and lower in
        // quality than the source.
        bitmapResoce.compress(Bitmap.CompressFormat.JPEG,50, baos);
        byte[] bytes=baos.toByteArray();
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes),null,options);
    }




}
