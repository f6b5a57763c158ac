/*
 * Cubic Bézier evaluator for ValueAnimator. The two control points are fixed at construction, and
 * the start and end points come from the animator. A fraction of 0 yields the start point and 1
 * yields the end point.
 */
package com.velneren.chat.help;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 *  借用TypeEvaluator来实现ValueAnimator的计算
 */

public class BasEvaluator implements TypeEvaluator<PointF> {

    private PointF control1;
    private PointF control2;

    public BasEvaluator(PointF control1, PointF control2) {
        this.control1 = control1;
        this.control2 = control2;
    }

    /**
     * 三阶贝塞尔曲线上的点
     * @param fraction  相对值 (传递0-1)
     * @param startValue    实际的起点值
     * @param endValue  实际的终点值
     * @return  计算后的实际点 PointF
     */
    @Override
    public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
        // A new PointF is made on every call, so no frame shares its point with another.
        PointF pointF = new PointF();
        // For example, with fraction 0.5, start (0,0), control1 (0,100), control2 (100,100) and
        // end (100,0): x = 0 + 0 + 37.5 + 12.5 = 50, and y = 0 + 37.5 + 37.5 + 0 = 75.
        pointF.x = (1 - fraction) * (1 - fraction) * (1 - fraction) * startValue.x +
                3 * control1.x * fraction * (1 - fraction) * (1 - fraction) +
                3 * control2.x * fraction * fraction * (1 - fraction) +
                endValue.x * fraction * fraction * fraction;
        pointF.y = (1 - fraction) * (1 - fraction) * (1 - fraction) * startValue.y +
                3 * control1.y * fraction * (1 - fraction) * (1 - fraction) +
                3 * control2.y * fraction * fraction * (1 - fraction) +
                endValue.y * fraction * fraction * fraction;
        return pointF;
    }

}
