// Stand-in for CainCamera (com.cgfay.camera.listener.OnPreviewCaptureListener): receives a
// recorded or captured file.
package com.cgfay.camera.listener;

public interface OnPreviewCaptureListener {
    void onMediaSelectedListener(String url, int mediaType);
}
