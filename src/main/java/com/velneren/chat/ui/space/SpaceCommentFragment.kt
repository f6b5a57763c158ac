/*
 * A bottom-anchored dialog that lists the paged comments for one circle id, loading them through
 * the view model reached via SpaceFragment.instance. newInstance stores the id, onStart places and
 * sizes the window, and onActivityCreated sets up the list, attaches one LiveData observer and
 * requests page 1. Load-more requests the next page, and an EventBus event requests page 1 again.
 * The results of both pass through that same observer, which either replaces the list or appends
 * to it depending on page. Bus registration in onActivityCreated is paired with unregistration in
 * onDestroyView.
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
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.velneren.chat.R
import com.velneren.chat.adapter.SpaceCommentAdapter
import com.velneren.chat.entity.QoneCommentInfo
import com.win.lib_net.model.NetResult

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SpaceCommentFragment : DialogFragment() {

    companion object {
        fun newInstance(id: Int): SpaceCommentFragment {
            val fragment = SpaceCommentFragment()
            // The id is kept in a field and passed with every commitList request this dialog
            // makes.
            fragment.circleId = id
            return fragment
        }
    }

    private lateinit var adapter: SpaceCommentAdapter
    private var circleId = 0
    /**
     * The adapter is built over this same list, and the observer only clears and appends to it, so
     * the adapter always shows this instance.
     */
    private val list: ArrayList<QoneCommentInfo> by lazy { ArrayList<QoneCommentInfo>() }
    /**
     * The page last requested, starting at 1; load-more raises it, an error lowers it, and the
     * event resets it.
     */
    private var page = 1

    override fun onStart() {
        super.onStart()
        val window: Window? = dialog?.window
        // A transparent window background, so only the layout's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // 设置动画
        window?.setWindowAnimations(R.style.DialogBottomAnim)
        val dm = DisplayMetrics() //屏幕宽高
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        val lp: WindowManager.LayoutParams? = window?.attributes
        // Bottom gravity with full width and wrapped height makes the dialog a panel across the
        // bottom of the screen.
        lp?.gravity = Gravity.BOTTOM
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_qone_comment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registration lets onEventMainThread receive events while the view exists; onDestroyView
        // removes it.
        EventBus.getDefault().register(this)
        adapter = SpaceCommentAdapter(list)
        val rvComment: RecyclerView = requireView().findViewById(R.id.rv_comment)
        rvComment.layoutManager =
            LinearLayoutManager(rvComment.context, LinearLayoutManager.VERTICAL, false)
        rvComment.adapter = adapter

        //加载更多
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // page is raised before the request, so the observer sees page > 1 and appends
                // rather than clears.
                page++
                SpaceFragment.instance.viewModel.commitList(circleId, page)
            }
        }, requireView().findViewById(R.id.rv_comment))

        val rlSend: RelativeLayout = requireView().findViewById(R.id.rl_send)
        rlSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SpaceCommentCommitFragment.newInstance(circleId, 0)
                    .show(childFragmentManager, "comment")
            }
        })

        // The observer is bound to viewLifecycleOwner and is dropped when the view is destroyed,
        // so a new view can attach again; while any observer is present, none is added here.
        if (!SpaceFragment.instance.viewModel.commitListLivaData.hasObservers()) {
                SpaceFragment.instance.viewModel.commitListLivaData.observe(viewLifecycleOwner, object : Observer<NetResult<out  List<QoneCommentInfo>>> {
                    override fun onChanged(it: NetResult<out  List<QoneCommentInfo>>?) {
                        if (it is NetResult.Success) {
                            val data: List<QoneCommentInfo> = it.data
                            // Example: a page 1 result with 3 comments already shown clears them
                            // first, while a page 2 result appends to the 10 already shown.
                            if (list.isNotEmpty() && page == 1) list.clear()
                            list.addAll(data)
                            adapter.setNewData(list)
                            // An empty page ends load-more, so the adapter stops requesting
                            // further pages.
                            if (data.isEmpty()) {
                                adapter.loadMoreEnd()
                            }
                            // The title counts only the comments loaded so far, not a server
                            // total.
                            if (list.size > 0) {
                                val tvDefault: TextView =
                                    requireView().findViewById(R.id.tv_default)
                                tvDefault.visibility = View.GONE
                                val tvTitle: TextView = requireView().findViewById(R.id.tv_title)
                                tvTitle.text = "${list.size} 条评论"
                            } else {
                                val tvDefault: TextView =
                                    requireView().findViewById(R.id.tv_default)
                                tvDefault.visibility = View.VISIBLE
                                val tvTitle: TextView = requireView().findViewById(R.id.tv_title)
                                tvTitle.text = "暂无评论"
                            }
                        } else if (it is NetResult.Error) {
                            // A failed page is asked for again by the next load-more.
                            if (page > 1) page--
                            adapter.loadMoreComplete()
                            // The exception's message is shown to the user as a short toast.
                            ToastUtils.showShort(it.exception.msg)
                        }
                    }
                })
            }
        SpaceFragment.instance.viewModel.commitList(circleId, page)
    }

    @Subscribe
    fun onEventMainThread(event: EventCenter<*>?) {
        // Event code SPACE_COMMIT reloads from the first page, and the observer then clears the old list.
        if (event != null && event.eventCode == EventConstant.SPACE_COMMIT) {
            page = 1
            // The result arrives through the same LiveData, so the observer above handles it.
            SpaceFragment.instance.viewModel.commitList(circleId, page)
        }

    }
    override fun onDestroyView() {
        // Unregistering here matches the registration in onActivityCreated, so no events reach a
        // fragment without a view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
