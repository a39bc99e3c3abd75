/*
 * Plain stand-in for the native ffmpeg binding cn.ffmpeg.NativeFFmpeg: no native library is
 * loaded and nothing is converted (the call reports failure, -1).
 */
package cn.ffmpeg;

public class NativeFFmpeg {
    public int FFmpegConvertGMp4ToGif(String input, String option1, String option2, String option3, String option4, String output) {
        return -1;
    }
}
