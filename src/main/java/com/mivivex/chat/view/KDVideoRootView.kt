package com.mivivex.chat.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Lays the conference video views out in an even grid filling this view: 1 view full size, 2 side
 * by side, 3-4 in 2x2, 5-9 in 3x3, and so on, in the order they were added.
 */
class KDVideoRootView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private fun columns() = maxOf(1, ceil(sqrt(childCount.toDouble())).toInt())

    private fun rows() = maxOf(1, (childCount + columns() - 1) / columns())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val cellWidth = MeasureSpec.makeMeasureSpec(width / columns(), MeasureSpec.EXACTLY)
        val cellHeight = MeasureSpec.makeMeasureSpec(height / rows(), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(cellWidth, cellHeight)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cellWidth = (r - l) / columns()
        val cellHeight = (b - t) / rows()
        for (i in 0 until childCount) {
            val left = i % columns() * cellWidth
            val top = i / columns() * cellHeight
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight)
        }
    }
}
