/*
 * Plain stand-in for the AR library's recorder com.beltelor.record.MediaMuxerWrapper (MediaCodec
 * encoders into a MediaMuxer): it keeps its video encoder and writes no file.
 */
package com.beltelor.record;

import java.io.IOException;

public class MediaMuxerWrapper {
    private MediaVideoEncoder mVideoEncoder;

    public MediaMuxerWrapper(String outputPath) throws IOException {
    }

    void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    public void prepare() throws IOException {
    }

    public void startRecording() {
    }

    public void stopRecording() {
    }

    public void setIsPause(boolean isPause) {
    }

    public MediaVideoEncoder getmVideoEncoder() {
        return mVideoEncoder;
    }
}
