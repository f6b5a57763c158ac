/*
 * Bottom-anchored dialog for writing a comment on a circle and posting it through SpaceViewModel.
 * A factory sets the target ids and type in fields. onStart then sizes the window, and
 * onActivityCreated registers with EventBus, wires the send button and the commitLivaData
 * observer, and raises the keyboard. On success it hides the keyboard, posts SPACE_COMMIT, shows a
 * toast and dismisses; on an error it re-enables sending and shows the server message.
 */
package com.velneren.chat.ui.space

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.velneren.chat.R
import com.win.lib_net.model.NetResult
import kotlinx.android.synthetic.main.layout_submit_content.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SpaceCommentCommitFragment constructor(): DialogFragment() {
    private var window: Window? = null
    private lateinit var viewModel: SpaceViewModel

    private var circleId = 0

    private var commentId = 0

    private var userId = 0

    private var type = 0

    companion object {

        /**
         * Sets up a top-level comment on a circle; the target goes into fields, not into
         * arguments.
         */
        fun newInstance(circleId: Int,type: Int): SpaceCommentCommitFragment {
            val commentFragment = SpaceCommentCommitFragment()
            commentFragment.circleId=circleId
            commentFragment.type=type

            return commentFragment
        }

        /**
         * Sets up a reply to a user's comment; circleId stays 0.
         */
        fun newInstanceRePlay(userId: Int,commentId: Int,type: Int): SpaceCommentCommitFragment {
            val commentFragment = SpaceCommentCommitFragment()
            commentFragment.userId=userId
            commentFragment.commentId=commentId
            commentFragment.type=type

            return commentFragment
        }

    }

    override fun onStart() {
        super.onStart()
        window=dialog?.window
        // The transparent background removes the default dialog frame so only the layout draws.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = DisplayMetrics()
        activity?.getWindowManager()?.getDefaultDisplay()?.getMetrics(dm)
        // Needs a dialog with a window; pins it to the bottom edge at full width and at the height
        // of its content.
        val params = window!!.attributes
        params.gravity = Gravity.BOTTOM

        params.width=ViewGroup.LayoutParams.MATCH_PARENT
        params.height=ViewGroup.LayoutParams.WRAP_CONTENT
        window?.setAttributes(params)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_submit_content, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        EventBus.getDefault().register(this)
        viewModel = getViewModel()

        requireView().cons_root.visibility = View.VISIBLE
        requireView().et_comment.visibility = View.VISIBLE


        requireView().tv_send.setOnClickListener {
            // Disabled to block repeat sends while a request is pending; an error re-enables it
            // and success dismisses the dialog.
            requireView().tv_send.isEnabled = false
            // Only the top-level comment case, with circleId set and no reply target, sends a
            // request.
            if (circleId != 0 && userId == 0 && commentId == 0) {
                comment()
            }else if(id == 0 && userId != 0){
            }
        }

        // Tied to the view's lifecycle so the observer stops when the view is destroyed.
        viewModel.commitLivaData.observe(viewLifecycleOwner, Observer {
            when (it) {

                is NetResult.Success -> {
                    KeyboardUtils.hideSoftInput(requireView().et_comment)

                    EventBus.getDefault().post(EventCenter<Any>(EventConstant.SPACE_COMMIT))
                    ToastUtils.showShort("评论成功.")
                    // Dismisses even if the host's state was already saved, without throwing.
                    dismissAllowingStateLoss()
                }

                is NetResult.Error -> {
                    requireView().tv_send.isEnabled = true
                    KeyboardUtils.hideSoftInput(requireView().et_comment)
                    ToastUtils.showShort(it.exception.msg)
                }
            }
        })

        //弹出软键盘
        KeyboardUtils.showSoftInput(requireView().et_comment)
    }


    private fun comment() {
        // The text is trimmed, so whitespace-only input is sent as an empty string.
        viewModel.commit(circleId,requireView().et_comment.text.toString().trim())
    }

    @Subscribe
    fun onEventMainThread(center: EventCenter<*>) {
    }
    override fun onDestroyView() {
        // Matches the register call in onActivityCreated.
        EventBus.getDefault().unregister(this)

        super.onDestroyView()
    }
}
