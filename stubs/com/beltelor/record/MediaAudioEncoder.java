/*
 * Plain stand-in for the AR library's audio encoder com.beltelor.record.MediaAudioEncoder: it
 * records nothing.
 */
package com.beltelor.record;

public class MediaAudioEncoder {
    /** listener: the caller passes none. */
    public MediaAudioEncoder(MediaMuxerWrapper muxer, Object listener) {
    }
}
