/*
 * Converts an MP4 file to a GIF through a native FFmpeg binding, creating a new NativeFFmpeg on
 * each call and passing it fixed conversion arguments.
 */
package com.beltelor.glassestryon;

import cn.ffmpeg.NativeFFmpeg;

public class FFmpegUtils {
    /**
     * 将mp4视频转换为gif
     * @param input 输入的mp4视频路径
     * @param output     输出gif路径
     */
    public static void video2Gif(final String input, final String output) {
        NativeFFmpeg nf = new NativeFFmpeg();
        nf.FFmpegConvertGMp4ToGif(input, "1500", "2", "null", "null", output);
    }
}
