// Stand-in for CainCamera (com.cgfay.camera.PreviewEngine): the camera is a device, so
// startPreview only records the started preview; a test takes getLastStarted() and hands back a
// recorded file through its capture listener.
package com.cgfay.camera;

import androidx.fragment.app.Fragment;

import com.cgfay.camera.listener.OnPreviewCaptureListener;
import com.cgfay.camera.model.AspectRatio;

public final class PreviewEngine {
    private static PreviewEngine lastStarted;
    private OnPreviewCaptureListener listener;

    public static PreviewEngine from(Fragment fragment) {
        return new PreviewEngine();
    }

    public PreviewEngine setCameraRatio(AspectRatio ratio) {
        return this;
    }

    public PreviewEngine showFacePoints(boolean show) {
        return this;
    }

    public PreviewEngine showFps(boolean show) {
        return this;
    }

    public PreviewEngine backCamera(boolean backCamera) {
        return this;
    }

    public PreviewEngine setPreviewCaptureListener(OnPreviewCaptureListener listener) {
        this.listener = listener;
        return this;
    }

    public void startPreview() {
        lastStarted = this;
    }

    public static PreviewEngine getLastStarted() {
        return lastStarted;
    }

    public OnPreviewCaptureListener getPreviewCaptureListener() {
        return listener;
    }
}
