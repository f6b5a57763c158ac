/*
 * Keeps one liked flag, changed by both the click handler and setLiked. Each change invalidates,
 * and onDraw picks the colour and fill style from the flag. onSizeChanged rebuilds the heart from
 * the view's size, so it stays centred and scaled. The view listens to its own clicks, so a
 * caller's setOnClickListener replaces the toggle.
 */
package com.velneren.chat.view.likebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 点赞按钮: a heart, filled red when liked and outlined white when not. A click toggles it and a
 * like pops it.
 */
public class LikeButton extends View implements View.OnClickListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private boolean liked;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setLiked(!liked);
        // Only a click that turns the like on runs the pop. Unliking, and any setLiked call,
        // changes the look without animation.
        if (liked) {
            // Shrinks to 60% at once, then grows back to full size over 300 ms.
            setScaleX(0.6f);
            setScaleY(0.6f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The heart fills 80% of the shorter side and is centred: for 100x60, s is 48 and its box
        // starts at x 26, y 6.
        float s = Math.min(w, h) * 0.8f, x = (w - s) / 2, y = (h - s) / 2;
        heart.reset();
        // Starts at the bottom tip, 95% of s down, draws the left lobe up to the notch 25% down,
        // then the right lobe back to the tip.
        heart.moveTo(x + s / 2, y + s * 0.95f);
        heart.cubicTo(x - s * 0.25f, y + s * 0.45f, x + s * 0.2f, y - s * 0.15f, x + s / 2, y + s * 0.25f);
        heart.cubicTo(x + s * 0.8f, y - s * 0.15f, x + s * 1.25f, y + s * 0.45f, x + s / 2, y + s * 0.95f);
        heart.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 4px stroke width matters only for the outline drawn when not liked.
        paint.setColor(liked ? 0xFFFF2D55 : 0xFFFFFFFF);
        paint.setStyle(liked ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(heart, paint);
    }
}
