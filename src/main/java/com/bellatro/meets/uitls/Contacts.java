/*
 * Holds app-wide static settings: server endpoint URLs derived from the meets.server system
 * property, image query strings, message keys, and a working directory on external storage. init
 * must run first, because it stores the Context, the preferences file name and rootDir, which
 * getContext, getSpName and the cache-directory getters read. Each cache getter appends a
 * subfolder to rootDir and creates it on demand through checkDir. When that folder cannot be had,
 * the getter returns an empty string.
 */
package com.bellatro.meets.uitls;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class Contacts {
    //是否需要切换渠道包
    private static boolean is_need_channel = false;
    /**
     * 工作目录
     */
    private static String rootDir;
    // 缓存参数的文件命名
    private static String spName;
    // 程序运行的上下文对象
    private static Context context;
    // 是否是debug模式
    private static boolean debug = false;
    // 头像
    public static final int UPLOADBYHEAD = 0;
    // 是否打开推送的开关
    public static final String OPENHEADSWITCH = "openheadswitch";
    // 七牛Token
    public static String qiniuToken;
    //七牛cnd地址
    public static String base_qiniu_Url = System.getProperty("meets.server", "https://chatapp.example/");
    //瘦图参数
    public final static String qiniuImageParams = "?imageView2/0/w/300/interlace/1";
    //高清图参数
    public final static String qiniuImageParams_high = "?imageView2/0/w/800/interlace/1";

    // 环信ID
    public static final String HXUSERID = "hx_userid";
    // 环信用户的昵称
    public static final String HXNICKNAME = "hx_nickname";
    // 环信用户的头像
    public static final String HXIMG = "hx_image";
    // 是否显示消息提示
    public static boolean showChatNotifi;
    // 消息模块修改头像相关类型
    public static final int CHANGEIMAGEBYABULM = 9;
    public static final int CHANGEIMAGEBYCAMERA = 10;

    // 接口基本路径
    public static String baseUrl = System.getProperty("meets.server") == null ? "https://www.chatapp.example/api/" : System.getProperty("meets.server") + "api/";
    // 个人信息路径
    public static String userUrl = baseUrl + "user/";
    public static String friendUrl = baseUrl + "friend/";
    public static String qiniuUrl = baseUrl + "qiniu/";
    // 用户聊天图片存放的目录名
    public final static String userChatPhotoPath = "/userPhotos";
    // 协议数据
    public static String info;
    // 是否可以进行下一步
    public static boolean canUse;
    // 服务条款的Url
    public final static String serviceUrl = "https://www.chatapp.example/welcome/user_agreement";
    // 梦想头像地址
    public static String handImageName = "handimage.png";

    public static void init(Context context) {
        Contacts.context = context;
        spName = "welook_config.sai";
        // 获取SD卡根目录
        Environment.getExternalStorageState();
        // The File is turned into its path string by concatenation; for a storage root of /sdcard
        // this gives /sdcard/WeApp.
        rootDir = Environment.getExternalStorageDirectory() + "/WeApp";
    }

    public static Context getContext() {
        return context;
    }

    public static String getRootDir() {
        return rootDir;
    }

    // 获取图片缓存的地址
    public static String getImageCacheDir() {
        // If init has not run, rootDir is null and string concatenation yields the path
        // "null/imagecache".
        String path = getRootDir() + "/imagecache";
        boolean fileStatue = checkDir(path);
        if (!fileStatue) {
            // When the folder is missing and cannot be created, callers get an empty string rather
            // than null, so they should test for emptiness before using the path.
            path = "";
        }
        return path;
    }

    // 获取压缩包储存目录
    public static String getZipDir() {
        String path = getRootDir() + "/.zipcache";
        boolean fileStatue = checkDir(path);
        if (!fileStatue) {
            path = "";
        }
        return path;
    }

    // 获取聊天时候的图片地址
    public static String getChatCacheDir() {
        String path = getRootDir() + "/chatCache";
        boolean fileStatue = checkDir(path);
        if (!fileStatue) {
            path = "";
        }
        return path;
    }

    // 检查文件
    public static boolean checkFile(String path) {
        boolean file_b = false;

        // TextUtils.isEmpty also treats null as empty, so a null or empty path returns false
        // before any File is built.
        if (path == null | TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);

        if (!file.exists()) {
            try {
                // The boolean from createNewFile is not checked, so true is returned whenever no
                // IOException is thrown.
                file.createNewFile();
                file_b = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file_b = true;
        }

        return file_b;

    }

    // 检查路径
    public static boolean checkDir(String path) {

        if (path == null | TextUtils.isEmpty(path)) {
            return false;
        }

        File rootDirFile = new File(path);
        if (!rootDirFile.exists()) {
            // mkdirs also creates any missing parent folders; its own return value is not used,
            // because isDirectory below decides the result.
            rootDirFile.mkdirs();
        }
        // False when the directory could not be made.
        return rootDirFile.isDirectory();

    }

    public static String getSpName() {
        return spName;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Contacts.debug = debug;
    }

    public static boolean is_need_channel() {
        return is_need_channel;
    }

    public static void setIs_need_channel(boolean is_need_channel) {
        Contacts.is_need_channel = is_need_channel;
    }
}
