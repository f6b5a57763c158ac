/*
 * Screen for searching users by keyword and opening a chosen user's profile. Each edit of the
 * search field asks HomeViewModel to search with the full current text, and results come back
 * through usersLiveData, whose observer refills the shared list, toggles the empty-result label
 * and refreshes the adapter under a transition. Tapping a row starts SpacePersonalInfoActivity
 * with that row's id, and the cancel label closes the screen.
 */
package com.velneren.chat.ui.home

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.mivivex.base.base.BaseActivity
import com.velneren.chat.R
import com.velneren.chat.adapter.FriendNewListAdapterSouSuo
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.win.lib_net.model.NetResult
import androidx.databinding.ViewDataBinding
import android.content.Context
import android.content.Intent
import kotlinx.android.synthetic.main.activity_home_search.*

class HomeSearchActivity : BaseActivity<HomeViewModel, ViewDataBinding>() {

    // Backs both the adapter and the click handler; it is refilled in place on each successful
    // search rather than reassigned, so both work on the same rows.
    private var searchInfoList = ArrayList<FriendNewListInfo>()
    private lateinit var searchAdapter: FriendNewListAdapterSouSuo
    private lateinit var manager: InputMethodManager//软键盘管理类
    private lateinit var stagger: Stagger

    override fun getLayoutResId(): Int {
        return R.layout.activity_home_search
    }

    override fun onBundle(bundle: Bundle) {

    }


    override fun initView() {

        stagger = Stagger()
        manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


        searchAdapter = FriendNewListAdapterSouSuo(searchInfoList)
        searchAdapter.setType(2)

        RclViewHelp.initRcLmVerticalNoSpace(
            this@HomeSearchActivity,
            rv_search_user,
            searchAdapter
        )


        // Add animations are skipped so new result rows appear at once, while removals, moves and
        // changes keep DefaultItemAnimator's behaviour.
        val itemAnimator: DefaultItemAnimator = object : DefaultItemAnimator() {
            override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
                //返回false则不执行动画效果
                dispatchAddFinished(holder)
                dispatchAddStarting(holder)
                return false
            }
        }
        rv_search_user!!.setItemAnimator(itemAnimator)


        searchAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder?>,
                view: View,
                position: Int
            ) {
                val bundle = Bundle()
                // The adapter position indexes searchInfoList directly, which holds only while the
                // list and the adapter show the same rows in the same order.
                bundle.putInt("id", searchInfoList[position].id)
                val intent = Intent(this@HomeSearchActivity, SpacePersonalInfoActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })

        tv_cancel.setOnClickListener( {
            finish()
        })

        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Fires on every change, including deletions down to an empty field, so each
                // keystroke calls searchUser with the whole current text.
                searchUser(s.toString())
            }
        })

        mViewModel.usersLiveData.observe(this@HomeSearchActivity, Observer {
            when (it) {
                is NetResult.Success -> {

                    // Earlier results are dropped first, so the list shows only the latest
                    // successful response.
                    searchInfoList.clear()
                    searchInfoList.addAll(it.data)

                    if (searchInfoList.isEmpty()) {
                        tv_non_search_data.visibility = (View.VISIBLE)
                    } else {
                        tv_non_search_data.visibility = (View.GONE)
                    }


                    // Must run before notifyDataSetChanged so the transition records the list's
                    // old layout and animates to the new one using stagger.
                    TransitionManager.beginDelayedTransition(rv_search_user, stagger)
                    searchAdapter.notifyDataSetChanged()

                }
                is NetResult.Error -> {
                    ToastUtils.showShort(it.exception.msg)
                }
            }
        })

        // Focuses the search field and opens the keyboard once the rest of the setup is done.
        KeyboardUtils.showSoftInput(et_search)

    }

    override fun initData() {

    }

    private fun searchUser(s: String) {
        mViewModel.searchUser(s)
    }

}
