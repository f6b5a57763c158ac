package com.velneren.chat.view.voicerecordview;

import android.content.Context;
import android.media.MediaPlayer;

import com.velneren.chat.entity.ChatWordInfo;

import java.io.IOException;

/**
 * Plays one voice message at a time from its uploaded address (the message content).
 */
public class EaseChatRowVoicePlayer {

    private static EaseChatRowVoicePlayer instance;
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public static EaseChatRowVoicePlayer getInstance(Context context) {
        if (instance == null) {
            instance = new EaseChatRowVoicePlayer();
        }
        return instance;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Starts the clip once it is prepared; the listener runs when it ends or cannot be read.
     */
    public void play(ChatWordInfo info, MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.reset();
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(mp -> {
            stop();
            listener.onCompletion(mp);
        });
        try {
            mediaPlayer.setDataSource(info.getContent());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            listener.onCompletion(mediaPlayer);
        }
    }

    public void stop() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }
}
