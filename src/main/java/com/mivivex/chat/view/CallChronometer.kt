package com.mivivex.chat.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Chronometer

class CallChronometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Chronometer(context, attrs, defStyleAttr) {
    // Always report the window as visible so the chronometer keeps ticking
    override fun onWindowVisibilityChanged(visibility: Int) {
        // Chronometer stops updating its text while hidden, so passing VISIBLE keeps the elapsed
        // time current when the view is shown again.
        super.onWindowVisibilityChanged(View.VISIBLE)
    }
}
