/*
 * Shows the logged-in user's notice messages in a paged list, loading page 1 on open and the next
 * page each time the adapter asks for more. Every request goes through
 * MineViewModel.getNoticeMessage. Results come back through messageLiveData and are appended to
 * the list, and an empty result ends load-more. Tapping an item opens the detail screen with that
 * MessageEntity as the serializable extra "data".
 */
package com.velneren.chat.ui.mine

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mivivex.base.base.ActivityManager
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.adapter.MineMessageAdapter
import com.velneren.chat.entity.MessageEntity
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.mine.viewmodel.MineViewModel


import org.koin.androidx.viewmodel.ext.android.getViewModel

class MineMessageActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    override fun getLayoutResId(): Int = R.layout.activity_mine_message

    override fun onBundle(bundle: Bundle) {}

    /**
     * Handed to the adapter when it is built; item clicks read the tapped entry from this list by
     * position.
     */
    private var list: ArrayList<MessageEntity> = ArrayList()

    private lateinit var mineMsgAdapter: MineMessageAdapter

    private lateinit var viewModel: MineViewModel

    /**
     * Page sent with each request. It starts at 1 and goes up by one before every load-more
     * request, and nothing resets it.
     */
    var page = 1

    override fun initView() {
        viewModel = getViewModel()
        findViewById<TextView>(R.id.toolbar_title).text = "消息"
        mineMsgAdapter = MineMessageAdapter(list)
        RclViewHelp.initRcLmVerticalNoSpace(this, findViewById<RecyclerView>(R.id.rv_message), mineMsgAdapter)

        mineMsgAdapter.setOnItemClickListener { adapter, view, position ->
            val bundle = Bundle()
            bundle.putSerializable("data", list[position])
            val intent = Intent(this, MineMessageDetailActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        mineMsgAdapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Waits 1000 ms, then increments page before requesting, so the first load-more asks
            // for page 2.
            findViewById<RecyclerView>(R.id.rv_message).postDelayed({
                page++
                getMessage()
            }, 1000)
        }, findViewById(R.id.rv_message))

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }

        viewModel.messageLiveData.observe(this, Observer {
            // An empty page tells the adapter there is no more data, which stops further load-more
            // calls. A non-empty page is appended and load-more is re-armed.
            if (it.isEmpty()) {
                mineMsgAdapter.loadMoreEnd()
            } else {
                mineMsgAdapter.addData(it)
                mineMsgAdapter.loadMoreComplete()
                LogUtils.dTag("MineMessageActivity", "size:${mineMsgAdapter.itemCount}")
            }
        })

        findViewById<RecyclerView>(R.id.rv_message).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

            }
        })
        getMessage()
    }

    fun getMessage() {
        val loginInfo = UserManager.getLoginInfo()
        // Requires a logged-in user and sends their user_id with the current page.
        viewModel.getNoticeMessage(loginInfo!!.user_id, page)
    }

    override fun initData() {
    }

    override fun onDestroy() {
        // Reopen the main screen if it is no longer running
        if (!ActivityManager.instance.hasActivity(MainAppActivity::class.java)) {
            val intent = Intent(this, MainAppActivity::class.java)
            startActivity(intent)
            setIntent(intent)
        }
        super.onDestroy()
    }

}
