// Stand-in for BGAQRCode (cn.bingoogolapple.qrcode.core.QRCodeView): the camera is a device, so
// startCamera/startSpotAndShowRect/stopCamera only record the scanner state; frames come in
// through ZXingView.decodeQRCode(Bitmap).
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    protected ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    private boolean mCameraOpen, mSpotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    public void startCamera() {
        mCameraOpen = true;
    }

    public void startSpotAndShowRect() {
        startCamera();
        mSpotting = true;
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void stopCamera() {
        mSpotting = mCameraOpen = false;
        mScanBoxView.setVisibility(GONE);
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    public boolean isCameraOpen() {
        return mCameraOpen;
    }

    public boolean isSpotting() {
        return mSpotting;
    }

    /**
     * Nothing here ever calls onCameraAmbientBrightnessChanged or onScanQRCodeOpenCameraError,
     * unlike the library, which reports brightness changes and failed camera opens through them.
     */
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
