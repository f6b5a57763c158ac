/*
 * Wraps one native RTMP player handle from the rtmp_player_sdk library, which is given a Surface
 * at construction and again through UpdateSurface. Control calls forward to native methods while
 * the handle is nonzero, and the getters return 0 otherwise. The native layer reports back through
 * the public OnRtmpEventInfo and OnAudioDataBuf methods. These pass events and decoded PCM on to
 * the listeners set with SetListener_; with no listener set, the notifications are dropped.
 */
package com.aldavia;

import android.view.Surface;

public class RtmpPlayerSdk {
    private long rtmp_handle_ = 0;

    /**
     * Passes play mode 1 when isAndroidPcmPlay is true and 0 otherwise.
     */
    public RtmpPlayerSdk(Surface surface, boolean isAndroidPcmPlay) {
        EnviromentInit();
        if (isAndroidPcmPlay) {
            rtmp_handle_ = CreateEx(surface, 1);
        } else {
            rtmp_handle_ = CreateEx(surface, 0);
        }
    }

    /**
     * Event codes matched by OnRtmpEventInfo; only the first-frame event forwards the width and
     * height.
     */
    public static class PlayerEvent {
        public final static int kRtmpPlayerFirstFrame = 0;
        public final static int kRtmpPlayerNetworkSlow = 1;
        public final static int kRtmpPlayerNetworkNormal = 2;
    }

    public static class PlayerState {
        public final static int kRtmpInit = 0;
        public final static int kRtmpConnecting = 1;
        public final static int kRtmpConnectSuccess = 2;
        public final static int kRtmpConnectFailed = 3;
        public final static int kRtmpRecvFailed = 4;
        public final static int kRtmpCodecUnSupported = 5;
    }

    public interface RtmpPlayerSdkEventListener {
        void OnRtmpPlayerFirstFrame(int width, int height);
        void OnRtmpPlayerNetworkSlow();
        void OnRtmpPlayerNetworkNormal();
    }

    public interface RtmpPlayerSdkDataListener {
        void OnRtmpPlayerAudioBuf(int samRate, int channels, byte[] audioBuf);
    }

    /**
     * Plain fields read by the callback methods; SetListener_ replaces both at once, and either
     * may be null.
     */
    RtmpPlayerSdkEventListener event_listener_ = null;
    RtmpPlayerSdkDataListener data_listener_ = null;
    public void SetListener_(RtmpPlayerSdkEventListener evListener,
                             RtmpPlayerSdkDataListener dataListener) {
        event_listener_ = evListener;
        data_listener_ = dataListener;
    }

    public void Delete() {
        if (rtmp_handle_ != 0) {
            Delete(rtmp_handle_);
            rtmp_handle_ = 0;
        }
    }

    public void UpdateSurface(Surface surface) {
        UpdateSurface(rtmp_handle_, surface);
    }

    public void Start(String rtmpUrl) {
        if (rtmp_handle_ != 0) {
            Start(rtmp_handle_, rtmpUrl);
        }
    }

    public void Stop() {
        if (rtmp_handle_ != 0) {
            Stop(rtmp_handle_);
        }
    }

    /**
     * 获取错误码信息
     * @return 未创建时返回0
     */
    public int GetErrCode() {
        if (rtmp_handle_ != 0) {
            return GetRtmpErrCode(rtmp_handle_);
        }
        return 0;
    }

    public int GetWidth() {
        if (rtmp_handle_ != 0) {
            return GetWidth(rtmp_handle_);
        }
        return 0;
    }

    public int GetHeight() {
        if (rtmp_handle_ != 0) {
            return GetHeight(rtmp_handle_);
        }
        return 0;
    }

    /**
     * Returns the native receive count, or 0 before the handle exists or after Delete.
     */
    public long GetPlayTotalBytes() {
        if (rtmp_handle_ != 0) {
            return GetRecvBytes(rtmp_handle_);
        }
        return 0;
    }

    //用于获取C端的一些消息通知
    public void OnRtmpEventInfo(int eventType, int width, int height) {
        // Dispatches by event code; codes other than the three PlayerEvent values, and every event
        // while no event listener is set, are ignored.
        if (event_listener_ != null) {
            if (eventType == PlayerEvent.kRtmpPlayerFirstFrame) {
                event_listener_.OnRtmpPlayerFirstFrame(width, height);
            } else if (eventType == PlayerEvent.kRtmpPlayerNetworkSlow) {
                event_listener_.OnRtmpPlayerNetworkSlow();
            } else if (eventType == PlayerEvent.kRtmpPlayerNetworkNormal) {
                event_listener_.OnRtmpPlayerNetworkNormal();
            }
        }
    }
    //底层将解码后的pcm音频数据回调过来
    public void OnAudioDataBuf(int samRate, int channels, byte[] audioBuf) {
        int len = audioBuf.length;
        // Forwards the sample rate, channel count and buffer as received; nothing is converted
        // here.
        if (data_listener_ != null) {
            data_listener_.OnRtmpPlayerAudioBuf(samRate, channels, audioBuf);
        }
    }

    private native long Create(Surface surface);
    private native long CreateEx(Surface surface, int playMode);
    private native void Delete(long rtmpHandle);
    private native void UpdateSurface(long rtmpHandle, Surface surface);
    private native void Start(long rtmpHandle, String rtmpUrl);
    private native void Stop(long rtmpHandle);
    private native int GetRtmpErrCode(long rtmpHandle);
    private native int GetWidth(long rtmpHandle);
    private native int GetHeight(long rtmpHandle);
    private native long GetRecvBytes(long rtmpHandle);
    private native void EnviromentInit();
    static {
        System.loadLibrary("rtmp_player_sdk");
    }
}
