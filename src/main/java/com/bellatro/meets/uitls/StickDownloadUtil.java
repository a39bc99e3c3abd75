/*
 * Runs file downloads on a shared pool of five threads; each task creates its own HttpUtils and
 * calls doDownload with the given url, file name and listener. init must run before the first
 * download, because download uses the pool without a null check.
 */
package com.bellatro.meets.uitls;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StickDownloadUtil {
    private static Executor downloadPool;
    /**
     * 初始化下载线程池
     */
    public static void  init(){
        downloadPool= Executors.newFixedThreadPool(5);
    }

    /**
     * 执行下载任务
     */
    public static void download(final String url, final String fileName, final HttpUtils.OnFileDownloadListener onFileDownloadListener){
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                HttpUtils httpUtils =new HttpUtils();
                httpUtils.doDownload(url, fileName, onFileDownloadListener);
            }
        };
        // When more than five downloads are pending, the extra ones queue until a thread frees up.
        downloadPool.execute(runnable);
    }
}
