/*
 * Draws progress as a stroke along the view's outline. onSizeChanged builds the closed border path
 * and measures it, and onDraw draws the first progress percent of its length. setCurrentPogress
 * sets progress at once. setAnimProgress first cancels any running animation, then animates up to
 * 100.
 */
package com.velneren.chat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress line running clockwise round the view's border, from 0 to 100.
 */
public class MySquareProcessView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path border = new Path();
    private final Path drawn = new Path();
    private final PathMeasure measure = new PathMeasure();
    private float progress;
    private ValueAnimator animator;

    public MySquareProcessView(Context context) {
        this(context, null);
    }

    public MySquareProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(0xFF2BBD5E);
    }

    /**
     * Runs the progress from where it is to 100 over the given seconds.
     */
    public void setAnimProgress(float seconds) {
        stopAnim();
        // Starts from the current progress, so a call at 40 with 3 seconds covers the remaining 60
        // points in 3 seconds.
        animator = ValueAnimator.ofFloat(progress, 100f);
        animator.setDuration((long) (seconds * 1000));
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        // cancel leaves progress where the animation stopped instead of jumping to 100.
        if (animator != null) animator.cancel();
    }

    public void setCurrentPogress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The path is inset by half of the 8px stroke, so the whole line stays inside the view.
        float half = paint.getStrokeWidth() / 2;
        border.reset();
        border.moveTo(half, half);
        border.lineTo(w - half, half);
        border.lineTo(w - half, h - half);
        border.lineTo(half, h - half);
        border.close();
        // forceClosed counts the closing edge in the length. For a 100x60 view the inset box is 92
        // by 52, a length of 288.
        measure.setPath(border, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawn.reset();
        // At progress 25 on that 288-long border, the segment is 72 long and ends partway along
        // the top edge, which is 92 long.
        measure.getSegment(0, measure.getLength() * progress / 100f, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
