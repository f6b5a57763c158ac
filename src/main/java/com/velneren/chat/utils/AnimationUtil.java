/*
 * Factory methods that each return a new TranslateAnimation measured relative to the animated
 * view's own size: slide down out of place, slide up out of place, and slide in from below. View
 * animations move only the drawn image, while the view's layout bounds and touch area stay where
 * they were.
 */
package com.velneren.chat.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Description: this class is provide animation config function
 *
 */
public class AnimationUtil {
    private static final String TAG = AnimationUtil.class.getSimpleName();

    /**
     * @return 移动动画
     */
    public static TranslateAnimation moveToViewBottom() {
        // Y moves from 0 to 1.0 of the view's height, so a 200 px tall view drops 200 px over 2000
        // ms. fillAfter keeps it drawn at the end position once the animation stops.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(2000);
        mHiddenAction.setFillEnabled(true);
        mHiddenAction.setFillAfter(true);
        return mHiddenAction;
    }

    public static TranslateAnimation moveToViewTop() {
        // Mirrors moveToViewBottom with -1.0, moving the view up by its own height.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(2000);
        mHiddenAction.setFillEnabled(true);
        mHiddenAction.setFillAfter(true);
        return mHiddenAction;
    }

    public static TranslateAnimation moveToViewLocation() {

        // Starts one view height below and ends at 0 in 500 ms. There is no fillAfter because the
        // end point is the view's real position.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

}
