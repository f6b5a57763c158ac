/*
 * Built entirely in code as a translucent black vertical panel with a microphone icon and a hint
 * line. It becomes visible when a recording starts and invisible when one stops. The talk button's
 * owner passes every touch event to onPressToSpeakBtnTouch, which drives startRecording,
 * stopRecording and discardRecording. These share recorder, voiceFile and startTime; a non-null
 * recorder means a recording is in progress.
 */
package com.velneren.chat.view.voicerecordview;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.IOException;

/**
 * 按住说话: records while the talk button is held and shows itself meanwhile. Releasing sends the
 * recording to the callback; releasing above the button discards it.
 */
public class EaseVoiceRecorderView extends LinearLayout {

    private final TextView hintView;
    private MediaRecorder recorder;
    private File voiceFile;
    private long startTime;

    public EaseVoiceRecorderView(Context context) {
        this(context, null);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0x99000000);
        ImageView micView = new ImageView(context);
        micView.setImageResource(android.R.drawable.ic_btn_speak_now);
        addView(micView);
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        addView(hintView);
    }

    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the button looking pressed while the finger stays down.
                v.setPressed(true);
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A negative y means the finger is above the button's top edge, the same test
                // ACTION_UP uses to cancel.
                hintView.setText(event.getY() < 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // Releasing above the button deletes the recording; discardRecording does nothing
                // if the recorder never started.
                if (event.getY() < 0) {
                    discardRecording();
                } else if (recorder != null) {
                    int length = stopRecording();
                    // The length counts whole seconds, rounded down. A 900 ms press gives 0, so
                    // its file is deleted with a toast; 1.5 s gives 1 and is sent.
                    if (length > 0) {
                        callback.onVoiceRecordComplete(voiceFile.getAbsolutePath(), length);
                    } else {
                        voiceFile.delete();
                        ToastUtils.showShort("录音时间太短");
                    }
                }
                return true;
            // Any other action, such as ACTION_CANCEL, drops the recording and returns false.
            default:
                v.setPressed(false);
                discardRecording();
                return false;
        }
    }

    private void startRecording() {
        // Each recording gets a new file in the app cache directory, named by the current time in
        // milliseconds.
        voiceFile = new File(getContext().getCacheDir(), System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and file, all
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(voiceFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            // When prepare fails, the panel is never shown and recorder stays null, so the touch
            // handler skips stopping and discarding.
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        // elapsedRealtime does not follow wall-clock changes, so the length stays right if the
        // clock is reset during a recording.
        startTime = SystemClock.elapsedRealtime();
        hintView.setText("手指上滑，取消发送");
        setVisibility(VISIBLE);
    }

    /**
     * Returns the recorded length in whole seconds.
     */
    private int stopRecording() {
        setVisibility(INVISIBLE);
        try {
            // Whether or not stop throws, the recorder is released and the length is still
            // returned.
            recorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop() throws when stopped before any audio was written.
        }
        recorder.release();
        recorder = null;
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    private void discardRecording() {
        if (recorder != null) {
            // Hides the panel and releases the recorder before deleting its file.
            stopRecording();
            voiceFile.delete();
        }
    }

    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }
}
