/*
 * Builds a full-screen loading dialog from the dialog_loading layout, set up once when
 * constructed. setMessage later fills its tv_message text. The back key cancels it, but touches
 * outside it do not.
 */
package com.mivivex.base.widget

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.WindowManager
import android.widget.TextView
import com.mivivex.base.R

class LoadingDialog(context: Context) : Dialog(context, R.style.dialog) {
    private var mTextView: TextView? = null


    init {
        init()
    }

    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_loading)

        // The attributes are read, changed and assigned back so the window fills the screen in
        // both directions.
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = params
    }

    fun setMessage(message: String?) {
        // Needs tv_message in dialog_loading.
        mTextView = findViewById<TextView>(R.id.tv_message)
        mTextView!!.text = message
    }

    override fun show() {
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
    }
}
