package com.aldavia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

/**
 * Captures PCM on its own thread and hands each buffer to the listener. Stop() sets a volatile
 * flag and joins, so the loop ends only after its current read returns.
 */
public class AudioCapThread extends Thread {
    public AudioCapThread() {
        this(44100, 2);
    }

    public AudioCapThread(int audio_sample_rate, int audio_channel_count) {
        this(AudioSource.MIC, audio_sample_rate, audio_channel_count);
    }
    public AudioCapThread(int audio_cap_src, int audio_sample_rate, int audio_channel_count) {
        audio_cap_source_ = audio_cap_src;
        sample_rate_ = audio_sample_rate;
        // Any count other than 1 selects stereo, including 0.
        if (audio_channel_count == 1) {
            channel_config_ = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channel_config_ = AudioFormat.CHANNEL_IN_STEREO;
        }
        audio_fmt_ = AudioFormat.ENCODING_PCM_16BIT;
        // 1024 samples per channel, 2 bytes per 16-bit sample
        need_frame_size_ = audio_channel_count * 1024 * 2;

        is_stopping_ = false;
        listener_ = null;
    }

    public void Start() {
        is_stopping_ = false;
        this.start();
    }

    /**
     * Takes raw AudioFormat values. need_frame_size_ keeps its constructor value, so a different
     * channel config here does not resize reads.
     */
    public void Start(int audio_cap_src, int audio_sample_rate, int audio_channel_config, int audio_cap_fmt) {
        audio_cap_source_ = audio_cap_src;
        sample_rate_ = audio_sample_rate;
        channel_config_ = audio_channel_config;
        audio_fmt_ = audio_cap_fmt;

        is_stopping_ = false;
        this.start();
    }

    /**
     * Only the source changes; rate and channels keep their constructor values.
     */
    public void StartMix() {
        audio_cap_source_ = AudioSource.VOICE_COMMUNICATION;
        is_stopping_ = false;
        this.start();
    }

    public void Stop() {
        is_stopping_ = true;
        try {
            this.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void SetListener(AudioCapThreadListener listener) {
        listener_ = listener;
    }

    public void SetFrameSize(int frame_size) {
        need_frame_size_ = frame_size;
    }

    @Override
    public void run() {
        int minbufsize = AudioRecord.getMinBufferSize(sample_rate_, channel_config_, audio_fmt_);
        audio_record_ = new AudioRecord(audio_cap_source_, sample_rate_, channel_config_, audio_fmt_, minbufsize);
        audio_record_.startRecording();
        for(;;) {
            if (is_stopping_) {
                break;
            }
            // A new array per read, because the listener may keep it (AudioEncoderThread queues
            // it).
            byte[] pcm_buf = new byte[need_frame_size_];
            // pcm_size can be below need_frame_size_ or a negative AudioRecord error code; it is
            // passed on unchanged.
            int pcm_size = audio_record_.read(pcm_buf, 0, need_frame_size_);
            if (listener_ != null) {
                listener_.OnAudioCapThreadData(pcm_buf, pcm_size);
            }
        }
        audio_record_.stop();
        audio_record_.release();
        audio_record_ = null;
    }

    public interface AudioCapThreadListener {
        void OnAudioCapThreadData(byte[] pcm_buf, int pcm_size);
    }

    private int sample_rate_;
    private int channel_config_;
    private int audio_fmt_;
    private int need_frame_size_;
    private volatile boolean is_stopping_;
    private AudioRecord audio_record_;
    AudioCapThreadListener listener_;
    private int audio_cap_source_;
}
