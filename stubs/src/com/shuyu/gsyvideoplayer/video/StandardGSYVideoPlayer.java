// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer): no renderer
// or decoder here, so it records what it was asked to play (url, tag, position, looping, playing
// state) for tests to read, and calls the changeUiTo* hooks subclasses override. Nothing is decoded,
// so the playback position stays 0.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import java.io.File;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout {
    private String url, playTag;
    private int playPosition;
    private boolean looping, autoFullWithSize, playing;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps only the url; cacheWithPlay, cachePath, the headers and the title are ignored, where
     * the library stores them for playback.
     */
    public boolean setUpLazy(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        this.url = url;
        return true;
    }

    public void startPlayLogic() {
        changeUiToPreparingShow();
        playing = true;
        changeUiToPlayingShow();
    }

    public void onVideoPause() {
        playing = false;
    }

    public void release() {
        playing = false;
        changeUiToNormal();
    }

    public GSYVideoViewBridge getGSYVideoManager() {
        return () -> 0L;
    }

    protected void changeUiToNormal() {
    }

    protected void changeUiToPreparingShow() {
    }

    protected void changeUiToPlayingShow() {
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        this.autoFullWithSize = autoFullWithSize;
    }

    public String getUrl() {
        return url;
    }

    public String getPlayTag() {
        return playTag;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isAutoFullWithSize() {
        return autoFullWithSize;
    }

    public boolean isPlaying() {
        return playing;
    }
}
