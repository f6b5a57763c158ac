/*
 * Drives one Camera2 device from a private HandlerThread so that a single repeating record request
 * fills every non-null surface given to the constructor. Start picks the first camera whose lens
 * faces the wanted way, opens it, and blocks on a latch until the open callback, a disconnect or
 * an error arrives. The capture session is configured from inside the open callback, so frames may
 * start only after Start has returned. The device reference is written on the handler thread and
 * read by Start and Stop on the caller's thread, and Stop closes the device and winds the thread
 * down.
 */
package com.aldavia;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Opens the front or back camera and streams its frames into the encoder's input surface and the
 * preview surface at once (one Camera2 repeating request with both as targets). Frame size comes
 * from the surfaces: the encoder surface is already cap_width x cap_height.
 */
public class HbsCamCapture {
    private static final String LTAG = "hb-camera";

    /**
     * Null surfaces are dropped, so passing only one limits the session and request to that single
     * target; the list order is encoder first, then preview.
     */
    public HbsCamCapture(Context context, boolean is_front_cam, Surface encoder_surface, Surface preview_surface) {
        context_ = context;
        is_front_cam_ = is_front_cam;
        if (encoder_surface != null) {
            surfaces_.add(encoder_surface);
        }
        if (preview_surface != null) {
            surfaces_.add(preview_surface);
        }
    }

    /**
     * Blocks until the camera has opened or failed. Returns false when no camera faces the wanted
     * way or it cannot be opened.
     */
    public boolean Start(int width, int height) {
        CameraManager manager = (CameraManager) context_.getSystemService(Context.CAMERA_SERVICE);
        int facing = is_front_cam_ ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // The thread is started here rather than in the constructor, and a HandlerThread can be
        // started only once, so each instance supports a single Start.
        thread_.start();
        handler_ = new Handler(thread_.getLooper());
        final CountDownLatch opened = new CountDownLatch(1);
        try {
            String camera_id = null;
            // The first id whose LENS_FACING matches wins, and ids that report no facing are
            // skipped; for example, with ids 0 (back) and 1 (front), a front request picks 1.
            for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == facing) {
                    camera_id = id;
                    break;
                }
            }
            if (camera_id == null) {
                return false;
            }
            // The callbacks run on handler_'s thread rather than the caller's, so the await below
            // cannot block them.
            manager.openCamera(camera_id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // camera_ is set before the latch is released so that the await in Start sees
                    // it.
                    camera_ = camera;
                    opened.countDown();
                    StartSession(camera);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Releasing the latch without setting camera_ makes Start return false.
                    camera.close();
                    opened.countDown();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(LTAG, "camera error: " + error);
                    camera.close();
                    opened.countDown();
                }
            }, handler_);
            opened.await();
        } catch (CameraAccessException | SecurityException | InterruptedException e) {
            Log.e(LTAG, "open camera failed: " + e);
            return false;
        }
        // This is true only if onOpened ran before the latch was released, because the other two
        // callbacks leave camera_ untouched.
        return camera_ != null;
    }

    private void StartSession(final CameraDevice camera) {
        try {
            // The same list serves as the session outputs and, below, as the request targets; a
            // request may only target surfaces configured on its session.
            camera.createCaptureSession(surfaces_, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The repeating request keeps sending frames to every target until the
                        // device is closed.
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        for (Surface surface : surfaces_) {
                            request.addTarget(surface);
                        }
                        session.setRepeatingRequest(request.build(), null, handler_);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(LTAG, "capture request failed: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(LTAG, "capture session failed");
                }
            }, handler_);
        } catch (CameraAccessException e) {
            Log.e(LTAG, "create capture session failed: " + e);
        }
    }

    /**
     * Closing the camera also ends its capture session.
     */
    public void Stop() {
        if (camera_ != null) {
            camera_.close();
            camera_ = null;
        }
        // quitSafely lets messages already due on the looper run before the thread exits.
        thread_.quitSafely();
    }

    private final Context context_;
    private final boolean is_front_cam_;
    private final List<Surface> surfaces_ = new ArrayList<Surface>();
    private final HandlerThread thread_ = new HandlerThread("HbsCamCapture");
    private Handler handler_;
    /**
     * The open callback writes this on thread_, while Start and Stop read it on the caller's
     * thread.
     */
    private volatile CameraDevice camera_;
}
