package com.aldavia;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues PCM from an AudioCapThread and feeds it to an AAC-LC MediaCodec on this thread. Encoded
 * frames reach the listener with millisecond timestamps relative to the first output.
 */
public class AudioEncoderThread extends Thread {
    private static final String  LTAG = "hb-screen";

    /**
     * Milliseconds since the last Reset, on elapsedRealtime. IsInit is false until Reset is
     * called.
     */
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

    public AudioEncoderThread(int audio_cap_src, int audio_sample_rate, int audio_channel_count, int audio_bit_rate, AudioEncoderListener listener) {
        buflist_ = new LinkedBlockingQueue<>();
        try {
            CreateEncoder(audio_sample_rate, audio_channel_count, audio_bit_rate);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(LTAG, "create audio encoder failed ");
            return;
        }

        audio_cap_thread_ = new AudioCapThread(audio_cap_src, audio_sample_rate, audio_channel_count);
        listener_ = listener;
    }

    /**
     * The capture listener is set before capture starts, so no early buffer is dropped.
     */
    public void Start() {
        is_stopping_ = false;
        this.start();

        if (audio_cap_thread_ != null) {
            audio_cap_thread_.SetListener(cap_callback_);
            audio_cap_thread_.Start();
        }
    }
    public  void Stop() {
        is_stopping_ = true;
        // one-byte buffer wakes the encoder loop so it can exit
        buflist_.offer(new byte[1]);

        // Once is_stopping_ is set, cap_callback_ drops further buffers, so the wakeup buffer is
        // the last useful entry.
        if (audio_cap_thread_ != null) {
            audio_cap_thread_.Stop();
            audio_cap_thread_ = null;
        }
        try {
            this.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The codec is released only after join, when run no longer touches it.
        if (media_codec_ != null) {
            media_codec_.stop();
            media_codec_.release();
            media_codec_ = null;
        }
    }

    public interface AudioEncoderListener {
        void OnAudioEncoderData(byte[] data_buf, long timestamp);
    }

    @Override
    public void run() {
        TimeCounter tc = new TimeCounter();
        tc.Reset();
        for(;;) {
            byte[] pcm_buf = null;
            try {
                // On interrupt pcm_buf stays null, which ends the loop below.
                pcm_buf = buflist_.take();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Log.e(LTAG, "buflist_.take() error ");
            }
            if (pcm_buf == null || is_stopping_ ||
                    pcm_buf.length == 1) {
                break;
            }

            // Waits without limit for an input slot. Every input is queued with the time it is
            // handed to the codec, in microseconds, and no flags.
            int inbuf_id = media_codec_.dequeueInputBuffer(-1);
            if (inbuf_id >= 0) {
                ByteBuffer inbuf = media_codec_.getInputBuffer(inbuf_id);
                inbuf.clear();
                inbuf.limit(pcm_buf.length);
                inbuf.put(pcm_buf);
                media_codec_.queueInputBuffer(inbuf_id, 0, pcm_buf.length, SystemClock.elapsedRealtimeNanos() / 1000, 0);
            }


            int outbuf_id = -1;
            // Drains all ready output without waiting. Any negative id ends the drain, including a
            // format change.
            for (;;) {
                MediaCodec.BufferInfo bufinfo = new MediaCodec.BufferInfo();
                outbuf_id = media_codec_.dequeueOutputBuffer(bufinfo, 0);
                if (outbuf_id < 0) {
                    long held_time = tc.Get();
                    if(held_time >= 2000) {
                        tc.Reset();
                    }
                    break;
                }

                // Any flagged buffer, such as codec config or end of stream, is released
                // undelivered, so the listener gets only plain AAC frames.
                if (bufinfo.flags != 0) {
                    media_codec_.releaseOutputBuffer(outbuf_id, false);
                    continue;
                }
                // The first delivered frame sets the base. For example, a first pts of 1,500,000
                // µs gives a base of 1500, and a later 1,523,219 µs is sent as 23 ms.
                if (time_begin_ < 0) {
                    time_begin_ = bufinfo.presentationTimeUs / 1000;
                }

                ByteBuffer outbuf = media_codec_.getOutputBuffer(outbuf_id);
                outbuf.position(bufinfo.offset);
                outbuf.limit(bufinfo.offset + bufinfo.size);

                byte[] data_buf = new byte[bufinfo.size];
                outbuf.get(data_buf);

                long timestamp = (bufinfo.presentationTimeUs / 1000) - time_begin_;
                listener_.OnAudioEncoderData(data_buf, timestamp);

                media_codec_.releaseOutputBuffer(outbuf_id, false);
            }
        }
    }

    private void CreateEncoder(int audio_sample_rate, int audio_channel_count, int audio_bit_rate) throws IOException {
        media_fmt_ = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                audio_sample_rate, audio_channel_count);
        media_fmt_.setInteger(MediaFormat.KEY_BIT_RATE, audio_bit_rate);
        media_fmt_.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        Log.d(LTAG, "audio encoder format: " + media_fmt_);

        media_codec_ = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        media_codec_.configure(media_fmt_, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        media_codec_.start();
    }

    private MediaCodec media_codec_;
    private MediaFormat media_fmt_;
    private long time_begin_ = -1;

    volatile boolean is_stopping_ = false;
    private LinkedBlockingQueue<byte[]> buflist_;
    private AudioCapThread   audio_cap_thread_;
    private AudioEncoderListener listener_;
    private AudioCapThread.AudioCapThreadListener cap_callback_ =
            new AudioCapThread.AudioCapThreadListener() {
                @Override
                public void OnAudioCapThreadData(byte[] pcm_buf, int pcm_size) {
                    // A short read queues only the bytes read; an error code queues nothing.
                    if (is_stopping_ || pcm_size <= 0) {
                        return;
                    }
                    buflist_.offer(pcm_size < pcm_buf.length ? Arrays.copyOf(pcm_buf, pcm_size) : pcm_buf);
                }
            };
}
