/*
 * Plain stand-in for the AR library's video encoder com.beltelor.record.MediaVideoEncoder: it
 * registers with its muxer and encodes nothing; there is no encoder input surface.
 */
package com.beltelor.record;

import android.view.Surface;

public class MediaVideoEncoder {
    /** listener: the caller passes none. */
    public MediaVideoEncoder(MediaMuxerWrapper muxer, Object listener, int width, int height) {
        muxer.setVideoEncoder(this);
    }

    public void frameAvailableSoon() {
    }

    public Surface getInputSurface() {
        return null;
    }
}
