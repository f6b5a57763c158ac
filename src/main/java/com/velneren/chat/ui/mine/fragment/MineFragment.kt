/*
 * Shows the signed-in user's profile header and two tabs of MineVideoFragment pages. initView
 * loads the sex icons and wires the click handlers. initData then either builds the tabs and
 * requests the user card, or sends a guest to login. Data reaches the header two ways: the login
 * service's liveData, which builds the tabs and paints from LoginInfo, and the view model's
 * userCardInfo, which copies the counts into the stored LoginInfo before repainting. Bus events
 * either repaint from stored info or request the card again.
 */
package com.velneren.chat.ui.mine.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.model.LoginInfo
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.ui.mine.MineFollowsAndFansActivity
import com.velneren.chat.ui.mine.MineInfoActivity
import com.velneren.chat.ui.mine.MineMessageActivity
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import com.velneren.chat.utils.CommonUtils
import com.velneren.chat.utils.GlideLoadImageUtils
import com.velneren.chat.view.EaseImageView
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 个人中心主页
 */
class MineFragment : BaseKotlinFragment() {


    /**
     * Tab captions indexed by pager position; must match fragmentList in length and order, since
     * the mediator reads titles[position] for each tab.
     */
    private val titles: Array<String> by lazy {
        arrayOf("我的发布", "我的点赞")
    }
    /**
     * Holds the tab pages; its size also serves as the flag that the pager has already been built.
     */
    val fragmentList = arrayListOf<Fragment>()
    private lateinit var viewModel : MineViewModel
    private lateinit var drawableMale: Drawable
    private lateinit var drawableGirl: Drawable

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun initView() {
        viewModel = this.getViewModel<MineViewModel>()
        // Bounds are set below because setCompoundDrawables draws nothing for a drawable without
        // bounds; each uses its own minimum size.
        drawableMale = resources.getDrawable(R.drawable.mine_male)
        drawableGirl = resources.getDrawable(R.drawable.mine_girl)

        drawableMale.setBounds(
            0,
            0,
            drawableMale.minimumWidth,
            drawableMale.minimumHeight
        );
        drawableGirl.setBounds(
            0,
            0,
            drawableGirl.minimumWidth,
            drawableGirl.minimumHeight
        );
        // viewOnClick calls requireView(), which throws unless the layout view already exists.
        viewOnClick()
    }

    override fun initData() {
        // Guests start the login flow, and its result later arrives through the liveData observer
        // in observer().
        if (UserManager.isLogin()){
            initFragment()
            // The !! throws if a login is reported but no user id is stored.
            viewModel.getUserCardInfo(UserManager.getUserId()!!)
        }else{
            LoginServiceImplWrap.start(getContext())
        }
    }

    private fun initFragment() {
        // Reached from initData and from every login emission, so returning early keeps pages from
        // being added twice.
        if (fragmentList.size>0)return
        // With no stored LoginInfo the list stays empty, the adapter reports zero pages, and the
        // guard above lets a later call try again.
        if (UserManager.getLoginInfo()!=null){
            val loginInfo = UserManager.getLoginInfo()
            val user_id = loginInfo?.user_id
            // Position 0 gets type 1 and position 1 gets type 2, lining up with titles[0] and
            // titles[1].
            fragmentList.add(MineVideoFragment.newInstance(1,user_id))
            fragmentList.add(MineVideoFragment.newInstance(2,user_id))
        }
        val viewpager2 = requireView().findViewById<ViewPager2>(R.id.mine_viewpager2)
        // createFragment hands back the stored instances rather than building new ones.
        viewpager2.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                return fragmentList[position]
            }
            override fun getItemCount(): Int {
                return fragmentList.size
            }
        }
        // Keeps the TabLayout in step with the pager and labels each tab from titles by position.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.mine_tabLayout),
            viewpager2
        ) { tab, position ->
            tab.text = titles[position]
        }.attach()
    }

    private fun viewOnClick() {
        requireView().findViewById<TextView>(R.id.tv_praise).setOnClickListener {
            // 点赞
        }

        requireView().findViewById<EaseImageView>(R.id.img_message).setOnClickListener {
            // 消息中心
            if (!UserManager.isLogin()) {
                // Each guarded handler starts login and stops for a guest instead of opening the
                // screen.
                LoginServiceImplWrap.start(getContext())
                return@setOnClickListener
            }
            activity?.let { host ->
                val intent = Intent(activity, MineMessageActivity::class.java)
                activity?.startActivity(intent)
            }
        }

        requireView().findViewById<EaseImageView>(R.id.img_info).setOnClickListener {
            // 信息完善
            if (!UserManager.isLogin()) {
                LoginServiceImplWrap.start(getContext())
                return@setOnClickListener
            }
            activity?.let { host ->
                val intent = Intent(activity, MineInfoActivity::class.java)
                activity?.startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_following).setOnClickListener {
            // 关注列表
            if (!UserManager.isLogin()) {
                LoginServiceImplWrap.start(getContext())
                return@setOnClickListener
            }
            val bundle = Bundle()
            // One activity serves both lists, and this string tells it which one: "1" here and "2"
            // in the fans handler, both for the current user id.
            bundle.putString("type", "1")
            bundle.putInt("userId", UserManager.getUserId()!!)
            activity?.let { host ->
                val intent = Intent(activity, MineFollowsAndFansActivity::class.java)
                intent.putExtras(bundle)
                activity?.startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_fans).setOnClickListener {
            // 粉丝列表
            if (!UserManager.isLogin()) {
                LoginServiceImplWrap.start(getContext())
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putString("type", "2")
            bundle.putInt("userId", UserManager.getUserId()!!)
            activity?.let { host ->
                val intent = Intent(activity, MineFollowsAndFansActivity::class.java)
                intent.putExtras(bundle)
                activity?.startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_praise_num).setOnClickListener {
        }
    }

    /**
     * The !! throws on a null event. An edit repaints from stored LoginInfo with no request, while
     * a follow or praise change asks for the card again so the counts refresh through the
     * userCardInfo observer.
     */
    override fun onEventMainThread(center: EventCenter<*>?) {
        super.onEventMainThread(center)
        if (center!!.eventCode==EventConstant.EDIT_INFO_SUCCESS){
            showUserInfo(UserManager.getLoginInfo())
        }else if (center.eventCode == EventConstant.FOLLOW_PRAISE_SPACE){
            viewModel.getUserCardInfo(UserManager.getUserId()!!)
        }
    }

    override fun observer() {
        // Runs after a login completes: it builds the tabs if initFragment's guard allows, then
        // paints the returned info.
        LoginServiceImplWrap.liveData.observe(this) {
            initFragment()
            showUserInfo(it)
        }
        viewModel.userCardInfo.observe(this){
            // Counts are written back as strings and saved, so a later showUserInfo call after an
            // edit shows the same numbers. loginInfo!! throws if nothing is stored.
            val loginInfo = UserManager.getLoginInfo()
            loginInfo?.attention_num = it.attention_num.toString()
            loginInfo?.fans_num = it.fans_num.toString()
            loginInfo?.praise_num = it.praise_num.toString()
            UserManager.saveUserInfo(loginInfo!!)
            requireView().findViewById<TextView>(R.id.tv_name).text = it.username
            // Only sex 1 or 2 sets an icon; any other value leaves the name view's current
            // drawable in place.
            if (it.sex==1)requireView().findViewById<TextView>(R.id.tv_name).setCompoundDrawables(null,null,drawableMale,null)
            else if (it.sex==2)requireView().findViewById<TextView>(R.id.tv_name).setCompoundDrawables(null,null,drawableGirl,null)
            // The card supplies a preformatted praise string, whereas showUserInfo formats the raw
            // praise_num through CommonUtils.relativeNumber.
            requireView().findViewById<TextView>(R.id.tv_praise_num).text = it.praise_num_str
            requireView().findViewById<TextView>(R.id.tv_following_num).text =
                it.attention_num.toString()
            requireView().findViewById<TextView>(R.id.tv_fans_num).text = it.fans_num.toString()
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                getContext(),
                it.head,
                requireView().findViewById<ImageView>(R.id.img_avatar),
                R.mipmap.mask
            )
        }
    }

    /**
     * Fills the header from a LoginInfo; a null argument leaves every view unchanged.
     */
    private fun showUserInfo(it: LoginInfo?) {
        if (it != null) {
            requireView().findViewById<TextView>(R.id.tv_name).text = it.username
            when (it.sex) {
               1-> requireView().findViewById<TextView>(R.id.tv_name).setCompoundDrawables(null,null,drawableMale,null)
               2-> requireView().findViewById<TextView>(R.id.tv_name).setCompoundDrawables(null,null,drawableGirl,null)
            }

            requireView().findViewById<TextView>(R.id.tv_praise_num).text =
                CommonUtils.relativeNumber(it.praise_num)
            requireView().findViewById<TextView>(R.id.tv_following_num).text =
                it.attention_num.toString()
            requireView().findViewById<TextView>(R.id.tv_fans_num).text = it.fans_num.toString()
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                getContext(),
                it.head,
                requireView().findViewById<ImageView>(R.id.img_avatar),
                R.mipmap.mask
            )
        }
    }
}
