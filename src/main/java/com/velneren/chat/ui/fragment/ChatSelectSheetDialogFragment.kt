/*
 * Shows a bottom sheet with three choices: video call, voice call or cancel. Video and voice send
 * a call-type code to the listener set by newInstance and then close the sheet. Cancel only closes
 * it.
 */
package com.velneren.chat.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velneren.chat.R

class ChatSelectSheetDialogFragment(): BottomSheetDialogFragment() {


    /**
     * Each sheet keeps the listener newInstance gave it; a sheet the system recreates has none.
     */
    companion object {
        fun newInstance(listener: OnChatSelectListener): ChatSelectSheetDialogFragment {
            return ChatSelectSheetDialogFragment().apply { mListener = listener }
        }
    }

    private var mListener: OnChatSelectListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so R.style.dialog applies to
        // the sheet.
        setStyle(STYLE_NORMAL, R.style.dialog)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_chat_select_bottom_sheet_dialog, container, false)
    }

    /**
     * Video sends 1 and voice sends 2. Because the call is `mListener?.`, a sheet with no listener
     * just closes when tapped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_chat_video).setOnClickListener {
            mListener?.onChatVideoOrVoice(1)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tv_chat_voice).setOnClickListener {
            mListener?.onChatVideoOrVoice(2)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * `callType` is 1 for video and 2 for voice, as sent by the click handlers.
     */
    interface OnChatSelectListener {
        fun onChatVideoOrVoice(callType: Int)
    }

}
