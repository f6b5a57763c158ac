package com.aldavia;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs an H.264 encoder whose input Surface is handed to HbsCamCapture. Encoded frames, the output
 * format and state strings all reach the listener.
 */
public class CameraEncoderThread extends Thread {
    private static final String  kVideoEncMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String  LTAG = "hb-screen";
    public static class TimeCounter {
        private long timebase_;
        public TimeCounter() {
            timebase_ = -1;
        }
        public boolean IsInit() {
            return timebase_ > 0;
        }
        public void Reset() {
            timebase_ = SystemClock.elapsedRealtime();
        }
        public void Clear() {
            timebase_ = -1;
        }
        public long Get() {
            return SystemClock.elapsedRealtime() - timebase_;
        }
    }

    public CameraEncoderThread(Context context,
                        int width, int height, int bit_rate, int frame_rate, int key_interval,
                        boolean is_front_cam, Surface preview_surface, CameraEncoderListener listener) {
        context_ = context;
        cap_width_ = width;
        cap_height_ = height;
        bitrate_ = bit_rate;
        fps_ = frame_rate;
        key_inter_ = key_interval;
        is_front_cam_ = is_front_cam;
        preview_surface_ = preview_surface;
        listener_ = listener;
    }

    /**
     * Any state not listed, including SCREEN_ENC_INIT, gives "Init".
     */
    public static String GetScreenEncStateStr(ScreenEncState state) {
        switch (state) {
            case SCREEN_END_MEDIA_CODEC_FAILED:
                return "MediaCodec Failed";
            case SCREEN_ENC_CAMERA_FAILED:
                return "Camera Failed";
            case SCREEN_ENC_SUCCEED:
                return "编码器创建成功";
            case SCREEN_ENC_ENCODING:
                return "正在编码";
            default:
                return "Init";
        }
    }

    /**
     * A Thread can be started once, so Start cannot run again after Stop. Resetting time_begin_
     * restarts timestamps at zero.
     */
    public void Start() {
        time_begin_ = -1;
        is_stopping_.set(false);
        this.start();
    }
    /**
     * join waits until run has released the codec and stopped the capture.
     */
    public void Stop() {
        is_stopping_.set(true);
        try {
            this.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public interface CameraEncoderListener {
        void OnScreenEncoderData(byte[] data_buf, long timestamp);
        void OnScreenOutputFormat(MediaFormat media_fmt);
        void OnScreenEncoderError(ScreenEncState enc_state, String msg);
    }

    @Override
    public void run() {
        // A creation failure is reported, then this thread ends.
        try {
            CreateEncoder();
        }catch (IOException e) {
            enc_state_ = ScreenEncState.SCREEN_END_MEDIA_CODEC_FAILED;
            listener_.OnScreenEncoderError(enc_state_, null);
            return;
        }

        // The capture draws into the encoder's input surface, so this must follow CreateEncoder.
        hbs_cam_capture_ = new HbsCamCapture(context_, is_front_cam_, media_codec_surface_, preview_surface_);
        boolean isok = hbs_cam_capture_.Start(cap_width_, cap_height_);
        Log.d(LTAG, "create HbsCamCapture: " + hbs_cam_capture_);
        if (!isok) {
            enc_state_ = ScreenEncState.SCREEN_ENC_CAMERA_FAILED;
            listener_.OnScreenEncoderError(enc_state_, null);
        } else {
            enc_state_ = ScreenEncState.SCREEN_ENC_SUCCEED;
            listener_.OnScreenEncoderError(enc_state_, null);
        }

        TimeCounter tc = new TimeCounter();
        tc.Reset();
        int encode_status = -1;
        int encode_count = 0;
        boolean got_config_info = false;
        for(;;) {
            if (is_stopping_.get()) {
                break;
            }

            // The 10,000 µs (10 ms) timeout bounds how long a stop request waits when no output
            // arrives.
            encode_status = media_codec_.dequeueOutputBuffer(buffer_info_, 10000);
            encode_count += 1;
            // Format is status-count-seconds-size-gotConfig, e.g. "-1-250-3-0-false". It goes out
            // through the error callback on every dequeue.
            String err_msg = Integer.toString(encode_status) + "-"
                    + Integer.toString(encode_count) + "-"
                    + Integer.toString((int) tc.Get() / 1000) + "-"
                    + Integer.toString(buffer_info_.size) + "-"
                    +Boolean.toString(got_config_info);
            listener_.OnScreenEncoderError(enc_state_, err_msg);
            if (encode_status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 这里需要告诉是的SPS/AVCC头信息
                listener_.OnScreenOutputFormat(media_codec_.getOutputFormat());
            } else if (encode_status == MediaCodec.INFO_TRY_AGAIN_LATER) {

            } else {
                // The first non-INFO output sets the base, even if it is empty.
                if (time_begin_ < 0) {
                    time_begin_ = buffer_info_.presentationTimeUs / 1000;
                }
                // Zero-size buffers are released without delivery.
                if (buffer_info_.size != 0) {
                    boolean isKeyFrame = (buffer_info_.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    boolean isConfig = (buffer_info_.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                    enc_state_ = ScreenEncState.SCREEN_ENC_ENCODING;
                    listener_.OnScreenEncoderError(enc_state_, err_msg);

                    ByteBuffer realData = media_codec_.getOutputBuffer(encode_status);
                    realData.position(buffer_info_.offset);
                    realData.limit(buffer_info_.offset + buffer_info_.size);

                    byte[] data_buf = new byte[realData.remaining()];
                    realData.get(data_buf);
                    long timestamp = (buffer_info_.presentationTimeUs / 1000) - time_begin_;
                    // The config is kept for later key frames. A config buffer not flagged as a
                    // key frame is also delivered as-is through the else branch.
                    if (isConfig) {
                        config_data_ = new byte[buffer_info_.size];
                        System.arraycopy(data_buf, 0, config_data_, 0, data_buf.length);
                        got_config_info = true;
                    }
                    if (isKeyFrame) {
                        // key frames are sent with the codec config prepended
                        if (config_data_.length > 0) {
                            // For example, a 30-byte config and a 5000-byte frame give a 5030-byte
                            // buffer with the config first.
                            byte[] key_frame_buf = new byte[data_buf.length + config_data_.length];
                            System.arraycopy(config_data_, 0, key_frame_buf, 0, config_data_.length);
                            System.arraycopy(data_buf, 0, key_frame_buf, config_data_.length, data_buf.length);
                            listener_.OnScreenEncoderData(key_frame_buf, timestamp);
                        }
                    } else {
                        listener_.OnScreenEncoderData(data_buf, timestamp);
                    }
                }
                // Released for every real buffer id, delivered or not.
                media_codec_.releaseOutputBuffer(encode_status, false);
            }
        }

        // Runs on this thread after the loop: the codec stops before the camera capture.
        if (media_codec_ != null) {
            media_codec_.stop();
            media_codec_.release();
            media_codec_ = null;
        }

        if (hbs_cam_capture_ != null) {
            hbs_cam_capture_.Stop();
            hbs_cam_capture_ = null;
        }
    }

    static public enum ScreenEncState {
        SCREEN_ENC_INIT,
        SCREEN_END_MEDIA_CODEC_FAILED,
        SCREEN_ENC_CAMERA_FAILED,
        SCREEN_ENC_SUCCEED,
        SCREEN_ENC_ENCODING,
    };

    private void CreateEncoder() throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(kVideoEncMimeType, cap_width_, cap_height_);
        // Surface input, since frames arrive through media_codec_surface_ rather than byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // bit_rate is taken in kbps, e.g. 2000 gives 2,000,000 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate_ * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps_);
        // key_interval is in seconds, as KEY_I_FRAME_INTERVAL expects.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, key_inter_);

        Log.d(LTAG, "encoder format: " + format);

        media_codec_ = MediaCodec.createEncoderByType(kVideoEncMimeType);
        media_codec_.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // createInputSurface must be called after configure and before start.
        media_codec_surface_ = media_codec_.createInputSurface();
        Log.d(LTAG, "created encoder surface: " + media_codec_surface_);
        media_codec_.start();
    }

    private int cap_width_;
    private int cap_height_;
    private int bitrate_;
    private int fps_;
    private int key_inter_;

    private boolean is_front_cam_ = false;

    private MediaCodec media_codec_;
    private Surface media_codec_surface_;
    private MediaCodec.BufferInfo buffer_info_ = new MediaCodec.BufferInfo();
    private Context context_;
    private ScreenEncState enc_state_ = ScreenEncState.SCREEN_ENC_INIT;

    private long time_begin_ = -1;
    private AtomicBoolean is_stopping_ = new AtomicBoolean(false);
    private CameraEncoderListener listener_;
    private Surface preview_surface_;
    private byte[] config_data_;
    HbsCamCapture hbs_cam_capture_;
}
