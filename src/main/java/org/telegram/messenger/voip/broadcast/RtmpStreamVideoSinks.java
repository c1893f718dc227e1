/*
 * Forwards frames from an RTMP player's output Surface to any number of WebRTC VideoSinks. The
 * constructor creates a SurfaceTextureHelper, with the shared EGL context when one exists, wraps
 * its texture in a Surface and starts listening. release() tears both down and must be the last
 * call.
 */
package org.telegram.messenger.voip.broadcast;

import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Fans out the RTMP stream's video frames to all added sinks. The output Surface
 * is backed by a SurfaceTextureHelper, whose frames are forwarded on the Java side.
 */
public final class RtmpStreamVideoSinks implements RtmpStreamPlayer.VideoOutput {

    /**
     * Copy-on-write lets the frame callback iterate while sinks are added or removed from other
     * threads.
     */
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private SurfaceTextureHelper textureHelper;
    private Surface surface;

    public RtmpStreamVideoSinks() {
        final EglBase eglBase = VideoCapturerDevice.getEglBase();
        textureHelper = SurfaceTextureHelper.create("RtmpStreamTexture",
            eglBase != null ? eglBase.getEglBaseContext() : null);
        // If helper creation fails, surface stays null and getSurface returns null.
        if (textureHelper != null) {
            surface = new Surface(textureHelper.getSurfaceTexture());
            textureHelper.startListening(this::onFrame);
        }
    }

    private void onFrame(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    public void addSink(VideoSink sink) {
        // Null and duplicate sinks are ignored, so each sink gets each frame at most once.
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean isWatched() {
        for (VideoSink sink : sinks) {
            // Any sink other than a ProxyVideoSink counts as a viewer. A ProxyVideoSink counts
            // only when it is not unused.
            if (!(sink instanceof VoIPService.ProxyVideoSink) || !((VoIPService.ProxyVideoSink) sink).isUnused()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int frameRotation) {
        // A local copy is read so that a concurrent release() nulling the field cannot cause a
        // null dereference here.
        final SurfaceTextureHelper helper = textureHelper;
        if (helper != null) {
            helper.setTextureSize(width, height);
            helper.setFrameRotation(frameRotation);
        }
    }

    public void release() {
        sinks.clear();
        if (textureHelper != null) {
            // Stops listening before dispose so that no frame callback runs on a disposed helper.
            // The Surface is released after its texture source.
            textureHelper.stopListening();
            textureHelper.dispose();
            textureHelper = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
