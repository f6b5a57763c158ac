/*
 * Extends the GSY standard player with a full-size ImageView as the cover and a listener hooked
 * into three UI states. Each override lets the base class update first, then sets the cover and
 * calls the listener. The normal state shows the cover and calls onInitUi, preparing calls
 * onPrepare and leaves the cover alone, and playing hides the cover and calls onPlayer. Both
 * constructors create the cover, so loadCoverImage works as soon as the view exists.
 */
package com.velneren.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 空间视频播放器: a cover image over the player, hidden while playing, and the player's UI states
 * reported to one listener.
 */
public class SpaceVideoPlayer extends StandardGSYVideoPlayer {

    private ImageView coverImage;
    private OnVideoPlayerStateListener onVideoPlayerStateListener;

    public SpaceVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public SpaceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        coverImage = new ImageView(context);
        // Added after the player's own children, matching the view's width and height.
        addView(coverImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the cover; res is the placeholder, 0 for none.
     */
    public void loadCoverImage(String url, int res, ImageView.ScaleType scaleType) {
        coverImage.setScaleType(scaleType);
        // Loading through the application context ties the request to the app rather than to the
        // host screen, so Glide does not cancel it when an Activity is destroyed.
        Glide.with(getContext().getApplicationContext()).load(url).placeholder(res).into(coverImage);
    }

    public void setOnVideoPlayerStateListener(OnVideoPlayerStateListener listener) {
        // Holds a single listener: a new call replaces it, and null stops the callbacks.
        this.onVideoPlayerStateListener = listener;
    }

    @Override
    protected void changeUiToNormal() {
        super.changeUiToNormal();
        coverImage.setVisibility(View.VISIBLE);
        if (onVideoPlayerStateListener != null) onVideoPlayerStateListener.onInitUi();
    }

    @Override
    protected void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        // The cover stays visible while preparing, so the picture remains until playback starts.
        if (onVideoPlayerStateListener != null) onVideoPlayerStateListener.onPrepare();
    }

    @Override
    protected void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        coverImage.setVisibility(View.GONE);
        if (onVideoPlayerStateListener != null) onVideoPlayerStateListener.onPlayer();
    }

    public interface OnVideoPlayerStateListener {
        void onInitUi();

        void onPrepare();

        void onPlayer();
    }
}
