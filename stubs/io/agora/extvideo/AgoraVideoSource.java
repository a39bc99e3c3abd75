// Stands in for the Agora external video source: a plain stand-in; no native library is loaded and frames go nowhere.
package io.agora.extvideo;

public class AgoraVideoSource {
    private boolean attached;

    public void Attach() {
        attached = true;
    }

    public void Detach() {
        attached = false;
    }

    public void DeliverFrame(byte[] data, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom,
                             int rotation, long timestamp, int format) {
        // media is the device's part: the frame is dropped
    }
}
