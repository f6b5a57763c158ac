/*
 * Shows two MineFollowsAndFansFragment pages for one user in a ViewPager2 linked to a TabLayout:
 * the first page is created with 1 and the second with 2. initView relies on onBundle having run
 * first. Without it, userId stays -1 and type stays "1". Both pages get the passed userId, and
 * type picks which tab is open at start.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.ui.mine.fragment.MineFollowsAndFansFragment
import kotlinx.android.synthetic.main.activity_mine_follows_fans.*

class MineFollowsAndFansActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    // Indexed by tab position in the mediator below, so the order must match fragmentList.
    private val titles by lazy {
        arrayOf("关注", "粉丝")
    }

    // Position 0 holds the page built with 1 and position 1 the page built with 2.
    private val fragmentList = ArrayList<Fragment>()

    // "1" opens the first tab. Any other value opens the second.
    private var type: String = "1"

    private var userId: Int = -1

    override fun getLayoutResId(): Int = R.layout.activity_mine_follows_fans

    override fun initData() {

    }

    override fun onBundle(bundle: Bundle) {
        // Both extras must be present with these exact types. A missing or differently typed value
        // makes the cast throw.
        type = bundle.get("type") as String
        userId = bundle.get("userId") as Int
    }

    override fun initView() {
        toolbar_title.text = UserManager.getLoginInfo()!!.username
        fragmentList.add(MineFollowsAndFansFragment.newInstance(userId, 1))
        fragmentList.add(MineFollowsAndFansFragment.newInstance(userId, 2))
        // With only two pages, a limit of 1 keeps the page that is not shown created as well.
        viewpager2_mine_follow_fan.offscreenPageLimit = 1
        viewpager2_mine_follow_fan.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getItemCount(): Int {
                return fragmentList.size
            }
        }

        // attach needs the adapter set above. Each tab gets titles[position].
        TabLayoutMediator(
            mine_follow_fan_tabLayout,
            viewpager2_mine_follow_fan
        ) { tab, position ->
            tab.text = titles[position]
        }.attach()

        // Passing false jumps straight to the page with no scroll animation.
        if (type == "1") {
            viewpager2_mine_follow_fan.setCurrentItem(0, false)
        } else {
            viewpager2_mine_follow_fan.setCurrentItem(1, false)
        }
        ll_back.setOnClickListener {
            finish()
        }
    }
}
