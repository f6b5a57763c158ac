/*
 * Runs an RTMP publish session. Start launches this thread as the sender, then creates and starts
 * the native RtmpEncSdk. It also starts a camera H.264 encoder and an AAC audio encoder, whose
 * listeners wrap each encoded frame in an EncBuffer and queue it. run takes buffers one at a time
 * from that queue, sends them through the SDK and adds an estimated byte count to a running total.
 * Stop sets is_stopping_, queues an end marker, stops both encoders, waits for run to exit and
 * only then stops and deletes the SDK. Other threads poll GetPublishTotalBytes and GetPubState,
 * each guarded by its own read-write lock.
 */
package com.aldavia;

import android.content.Context;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RtmpCameraThread extends Thread {
    /**
     * Tags each queued item; ENC_BUFFER_END carries no data and only tells run to leave its loop.
     */
    private enum EncBufferType {
        ENC_BUFFER_AUDIO,
        ENC_BUFFER_VIDEO,
        ENC_BUFFER_END
    }
    private RtmpEncSdk rtmp_enc_sdk_;
    /**
     * Private copy made in Start; ChangeVideoBitrate reads and updates it, so the caller's
     * PublishInfo object is never changed by a bitrate change.
     */
    private PublishInfo encoder_info_ = new PublishInfo();
    private AudioEncoderThread audio_encoder_thread_;
    private CameraEncoderThread screen_encoder_thread_;
    private boolean is_front_cam_ = true;
    private Surface preview_surface_;

    /**
     * Running estimate of bytes sent, written only by run and read by GetPublishTotalBytes, both
     * under bytes_lock_.
     */
    private long publish_total_bytes_ = 0;
    private ReadWriteLock bytes_lock_ = new ReentrantReadWriteLock();

    /**
     * Set first in Stop; from then on the listeners drop new frames and run exits after its next
     * take.
     */
    volatile boolean is_stopping_ = false;
    volatile boolean is_enable_video_ = true;
    /**
     * Result of the most recent SendH264, read by GetPubState to report a send success.
     */
    volatile boolean is_send_ok = false;
    private String err_msg_ = new String();
    private CameraEncoderThread.ScreenEncState screen_enc_state_ =
            CameraEncoderThread.ScreenEncState.SCREEN_ENC_INIT; //屏幕编码状态
    private PubState pub_state_ = PubState.PUB_STATE_INIT; //rtmp推流状态
    private ReadWriteLock state_lock_ = new ReentrantReadWriteLock();
    private Context context_;

    private class EncBuffer {
        public byte[] data_buf;
        public EncBufferType data_type;
    }
    /**
     * Unbounded queue handing frames from the encoder threads to run; a new one is created in each
     * Start and it is set to null in Stop.
     */
    private LinkedBlockingQueue<EncBuffer> enc_buf_list_;
    //异步传递数据及编码信息
    AudioEncoderThread.AudioEncoderListener aac_listener_ = new AudioEncoderThread.AudioEncoderListener() {
        @Override
        public void OnAudioEncoderData(byte[] dataBuf, long timestamp) {
            if (is_stopping_) {
                return;
            }
            EncBuffer buf = new EncBuffer();
            buf.data_buf = dataBuf;
            buf.data_type = EncBufferType.ENC_BUFFER_AUDIO;
            enc_buf_list_.offer(buf);
        }
    };
    CameraEncoderThread.CameraEncoderListener h264_listener_ = new CameraEncoderThread.CameraEncoderListener() {
        @Override
        public void OnScreenEncoderError(CameraEncoderThread.ScreenEncState state, String msg) {
            if (is_stopping_) {
                return;
            }
            // Written under the write lock so GetPubState, which reads the state and the message
            // under the read lock, sees a matching pair.
            state_lock_.writeLock().lock();
            screen_enc_state_ = state;
            err_msg_ = msg;
            state_lock_.writeLock().unlock();
        }

        @Override
        public void OnScreenOutputFormat(MediaFormat newFormat) {
            if (is_stopping_) {
                return;
            }
        }

        @Override
        public void OnScreenEncoderData(byte[] dataBuf, long timestamp) {
            if (is_stopping_) {
                return;
            }
            // Once DisableVideo clears the flag, video frames are discarded here and only audio
            // reaches the queue.
            if (is_enable_video_) {
                EncBuffer buf = new EncBuffer();
                buf.data_buf = dataBuf;
                buf.data_type = EncBufferType.ENC_BUFFER_VIDEO;
                enc_buf_list_.offer(buf);
            }
        }
    };

    public static class PublishInfo implements Serializable {
        public String url = "rtmp://192.168.1.101/live/hdevtest";
        public int width = 640;
        public int height = 480;
        public int fps = 25;
        public int bitrate = 500;
        public int key_inter = 2;
        public int sample_rate = 44100;
        public int channel = 2;
        public int audio_bitrate = 16000;
        /**
         * Copies every field; the URL goes into a new String object.
         */
        PublishInfo MakeClone() {
            RtmpCameraThread.PublishInfo pubinfo = new PublishInfo();
            pubinfo.url = new String(url);
            pubinfo.width = width;
            pubinfo.height = height;
            pubinfo.fps = fps;
            pubinfo.bitrate = bitrate;
            pubinfo.key_inter = key_inter;
            pubinfo.sample_rate = sample_rate;
            pubinfo.channel = channel;
            pubinfo.audio_bitrate = audio_bitrate;
            return pubinfo;
        }
    }

    public enum PubState {
        PUB_STATE_INIT,
        PUB_STATE_CONNECT_SUCCEED,
        PUB_STATE_CONNECT_FAILED,
        PUB_STATE_SEND_SUCCEED,
        PUB_STATE_SEND_FAILED
    }

    public static class StateInfo {
        public PubState pub_state;
        public CameraEncoderThread.ScreenEncState enc_state;
        public String msg;
    }

    /**
     * Maps each state to a display string; PUB_STATE_INIT and any other value share the waiting
     * text.
     */
    public static String GetPubStateStr(PubState state) {
        switch (state) {
            case PUB_STATE_CONNECT_SUCCEED:
                return "RTMP连接成功";
            case PUB_STATE_CONNECT_FAILED:
                return "RTMP连接失败";
            case PUB_STATE_SEND_SUCCEED:
                return "RTMP发送成功";
            case PUB_STATE_SEND_FAILED:
                return "RTMP发送失败";
            case PUB_STATE_INIT:
            default:
                return "RTMP等待";
        }
    }

    public RtmpCameraThread(Context context) {
        context_ = context;
    }

    public void Start(PublishInfo pubInfo,
                      boolean isFrontCam, Surface previewSurface)
    {
        is_stopping_ = false;
        pub_state_ = PubState.PUB_STATE_INIT;
        encoder_info_ = pubInfo.MakeClone();
        is_front_cam_ = isFrontCam;
        preview_surface_ = previewSurface;
        enc_buf_list_ = new LinkedBlockingQueue<>();
        this.start();

        // The SDK and both encoders are built from the caller's pubInfo; the constructor flags
        // turn RTMP logging off and enable both audio and video.
        rtmp_enc_sdk_ = new RtmpEncSdk(pubInfo.url, false, true, true,
                pubInfo.sample_rate, pubInfo.channel,
                pubInfo.width, pubInfo.height,
                pubInfo.fps, pubInfo.bitrate,
                pubInfo.key_inter);
        rtmp_enc_sdk_.Start();

        audio_encoder_thread_ = new AudioEncoderThread(AudioSource.VOICE_COMMUNICATION, pubInfo.sample_rate,
                pubInfo.channel, pubInfo.audio_bitrate, aac_listener_);
        screen_encoder_thread_ = new CameraEncoderThread(context_,
                pubInfo.width, pubInfo.height, pubInfo.bitrate, 25, pubInfo.key_inter,
                isFrontCam, previewSurface,
                h264_listener_);
        screen_encoder_thread_.Start();
        audio_encoder_thread_.Start();
    }

    public void Stop() {
        is_stopping_ = true;
        //加结束标志符
        EncBuffer end_buf = new EncBuffer();
        end_buf.data_type = EncBufferType.ENC_BUFFER_END;
        enc_buf_list_.offer(end_buf);
        if (audio_encoder_thread_ != null) {
            audio_encoder_thread_.Stop();
            audio_encoder_thread_ = null;
        }
        if (screen_encoder_thread_ != null) {
            screen_encoder_thread_.Stop();
            screen_encoder_thread_ = null;
        }
        try {
            // Waiting here before deleting the SDK keeps run from calling into a native handle
            // that Delete has already released.
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (rtmp_enc_sdk_ != null) {
            rtmp_enc_sdk_.Stop();
            rtmp_enc_sdk_.Delete();
            rtmp_enc_sdk_ = null;
        }
        enc_buf_list_.clear();
        enc_buf_list_ = null;
        pub_state_ = PubState.PUB_STATE_INIT;
    }

    public void DisableVideo() {
        is_enable_video_ = false;
    }

    /**
     * Restarts the camera encoder with the size, key interval, camera and preview surface kept in
     * encoder_info_, changing only the bitrate; frames keep flowing into the same queue through
     * h264_listener_.
     */
    public void ChangeVideoBitrate(int toBitrate) {
        if (screen_encoder_thread_ != null) {
            screen_encoder_thread_.Stop();
            screen_encoder_thread_ = null;
        }
        encoder_info_.bitrate = toBitrate;
        screen_encoder_thread_ = new CameraEncoderThread(context_,
                encoder_info_.width, encoder_info_.height, toBitrate,
                25, encoder_info_.key_inter, is_front_cam_,
                preview_surface_, h264_listener_);
        screen_encoder_thread_.Start();
    }

    @Override
    public void run() {
        AudioEncoderThread.TimeCounter tc = new AudioEncoderThread.TimeCounter();
        tc.Reset();
        while (true) {
            EncBuffer enc_buf = null;
            try {
                enc_buf = enc_buf_list_.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked before the buffer type, so after Stop any frames still queued are dropped
            // rather than sent.
            if (is_stopping_) {
                break;
            }
            if (enc_buf.data_type == EncBufferType.ENC_BUFFER_END) {
                break;
            }
            // Byte estimate: payload plus 2 for audio or 5 for video, plus 18 for headers. For
            // example, a 100-byte AAC frame counts 120 and a 1000-byte H.264 frame counts 1023.
            int send_bytes = enc_buf.data_buf.length;
            if (enc_buf.data_type == EncBufferType.ENC_BUFFER_AUDIO) {
                rtmp_enc_sdk_.SendAAC(enc_buf.data_buf);
                send_bytes += 2;
            } else if (enc_buf.data_type == EncBufferType.ENC_BUFFER_VIDEO) {
                is_send_ok = rtmp_enc_sdk_.SendH264(enc_buf.data_buf);
                send_bytes += 5;
            }
            send_bytes += 18; //简单补充头大小
            bytes_lock_.writeLock().lock();
            publish_total_bytes_ += send_bytes;
            bytes_lock_.writeLock().unlock();
        }
    }

    public long GetPublishTotalBytes() {
        bytes_lock_.readLock().lock();
        long usebytes = publish_total_bytes_;
        bytes_lock_.readLock().unlock();
        return usebytes;
    }

    /**
     * Fills the caller's StateInfo. The checks run in order and the last match wins: a started SDK
     * gives connect succeeded, a connect failure outranks a send failure, and a send failure
     * outranks the last SendH264 success. If none of these holds, the previous pub_state_ is kept.
     */
    public void GetPubState(StateInfo stateInfo) {
        state_lock_.readLock().lock();
        try {
            if (rtmp_enc_sdk_.IsStarted() == true) {
                pub_state_ = PubState.PUB_STATE_CONNECT_SUCCEED;
            }
            if (rtmp_enc_sdk_.IsConnectFailed() == true) {
                pub_state_ = PubState.PUB_STATE_CONNECT_FAILED;
            }
            else if (rtmp_enc_sdk_.IsSendFailed() == true) {
                pub_state_ = PubState.PUB_STATE_SEND_FAILED;
            } else if (is_send_ok) {
                pub_state_ = PubState.PUB_STATE_SEND_SUCCEED;
            }
            stateInfo.pub_state = pub_state_;
            stateInfo.enc_state = screen_enc_state_;
            stateInfo.msg = err_msg_;
        } finally {
            state_lock_.readLock().unlock();
        }
    }
}
