package com.mivivex.base.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class ClickImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(
    context,
    attrs,
    defStyleAttr
), View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Darkens the image while pressed and clears it on release or cancel. The view passed in must
        // be an ImageView, or the casts throw.
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            (v as ImageView).clearColorFilter()
        } else if (event?.action == MotionEvent.ACTION_DOWN) {
            (v as ImageView).setColorFilter(Color.parseColor("#77000000"))
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        return false
    }
}
