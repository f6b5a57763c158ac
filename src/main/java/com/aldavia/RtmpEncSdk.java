/*
 * Wraps one native RTMP publisher handle from the rtmp_enc_sdk library, which the static block
 * loads when the class is initialised. The constructor calls EnviromentInit and then Create, and
 * keeps the returned handle. Each public method forwards to its native twin only while the handle
 * is nonzero; otherwise it does nothing or returns false. RtmpCameraThread uses it in this order:
 * construct, Start, SendAAC and SendH264 from its send loop, Stop, Delete.
 */
package com.aldavia;

public class RtmpEncSdk {
    private long rtmp_handle_ = 0;

    public RtmpEncSdk(String rtmpUrl, boolean isRtmpLog,
                      boolean isHasAudio, boolean isHasVideo,
                      int samRate, int channels,
                      int width, int height, int fps, int bitrate, int keyInter) {
        EnviromentInit();
        rtmp_handle_ = Create(rtmpUrl, isRtmpLog, isHasAudio, isHasVideo,
                samRate, channels, width, height, fps, bitrate, keyInter);
    }
    /**
     * Clears the handle after releasing it, so a second call, and any later call to the other
     * methods, becomes a no-op.
     */
    public void Delete() {
        if (rtmp_handle_ != 0) {
            Delete(rtmp_handle_);
            rtmp_handle_ = 0;
        }
    }

    public void Start() {
        if (rtmp_handle_ != 0) {
            Start(rtmp_handle_);
        }
    }

    public void Stop() {
        if (rtmp_handle_ != 0) {
            Stop(rtmp_handle_);
        }
    }

    /**
     * Returns the native result, which RtmpCameraThread keeps as its send-success flag; returns
     * false when no handle exists.
     */
    public boolean SendH264(byte[] h264Bytes) {
        if (rtmp_handle_ != 0) {
            return SendH264(rtmp_handle_, h264Bytes);
        }
        return false;
    }

    public void SendAAC(byte[] aacBytes) {
        if (rtmp_handle_ != 0) {
            SendAAC(rtmp_handle_, aacBytes);
        }
    }

    public boolean IsStarted() {
        if (rtmp_handle_ != 0) {
            return IsStarted(rtmp_handle_);
        }
        return false;
    }

    public boolean IsConnectFailed() {
        if (rtmp_handle_ != 0) {
            return IsConnectFailed(rtmp_handle_);
        }
        return false;
    }
    public boolean IsSendFailed() {
        if (rtmp_handle_ != 0) {
            return IsSendFailed(rtmp_handle_);
        }
        return false;
    }

    private native long Create(String rtmpUrl, boolean isRtmpLog,
                               boolean isHasAudio, boolean isHasVideo,
                               int samRate, int channels,
                               int width, int height, int fps,
                               int bitrate, int keyInter);
    private native void Delete(long rtmpHandle);
    private native boolean SendH264(long rtmpHandle, byte[] h264Bytes);
    private native void SendAAC(long rtmpHandle, byte[] aacBytes);
    private native void Start(long rtmpHandle);
    private native void Stop(long rtmpHandle);
    private native boolean IsStarted(long rtmpHandle);
    private native boolean IsConnectFailed(long rtmpHandle);
    private native boolean IsSendFailed(long rtmpHandle);
    private native void EnviromentInit();
    static {
        System.loadLibrary("rtmp_enc_sdk");
    }
}
