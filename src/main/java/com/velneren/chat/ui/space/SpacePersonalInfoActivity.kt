/*
 * Shows another user's profile page: it requests the user card for the id taken from the launch
 * bundle and fills the header views when MineViewModel's userCardInfo emits. Taps on follow,
 * message, menu and avatar either start other activities or call view-model requests, and the
 * replies come back through the LiveData observers registered in observer(). The card reply copies
 * the follow, friend, pin, room and privacy flags into activity fields, which later click handlers
 * and the bottom menu read, so those handlers act on the -1 defaults until the first card arrives.
 * Two video fragments for the same user fill a tabbed ViewPager2.
 */
package com.velneren.chat.ui.space

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.velneren.chat.R
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.ui.home.HomeFragment
import com.velneren.chat.ui.mine.MineAvatarActivity
import com.velneren.chat.ui.mine.MineFollowsAndFansActivity
import com.velneren.chat.ui.mine.MineQrActivity
import com.velneren.chat.ui.mine.MineTip_offActivity
import com.velneren.chat.ui.mine.fragment.MineVideoFragment
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import com.velneren.chat.utils.GlideLoadImageUtils
import com.velneren.chat.view.EaseImageView
import com.win.lib_net.model.NetResult
import org.greenrobot.eventbus.EventBus

class SpacePersonalInfoActivity : BaseActivity<MineViewModel, ViewDataBinding>() {
    override fun getLayoutResId() = R.layout.activity_sapce_personal_info
    override fun initData() {
        // Reads userId, so onBundle must have stored the id first; with the default value this
        // would request user -1.
        mViewModel.getUserCardInfo(userId)
    }
    
    override fun onBundle(bundle: Bundle) {
        // The cast throws if the "id" extra is missing or is not an Int, so callers must put it
        // with putInt.
        userId = bundle.get("id") as Int
    }
    
    /**
     * Created once in initView and reused for every card that arrives, so their bounds are set
     * only once.
     */
    lateinit var drawableMale: Drawable
    lateinit var drawableGirl: Drawable
    override fun initView() {
        drawableMale = resources.getDrawable(R.drawable.mine_male)
        drawableGirl = resources.getDrawable(R.drawable.mine_girl)
        // setCompoundDrawables draws with the drawable's current bounds and does not size it, so
        // each icon gets its intrinsic size here before observer() uses it.
        drawableMale.setBounds(
            0,
            0,
            drawableMale.minimumWidth,
            drawableMale.minimumHeight
        ) //提供画笔开始点坐标x,y和绘制图片的大小width,height
        drawableGirl.setBounds(
            0,
            0,
            drawableGirl.minimumWidth,
            drawableGirl.minimumHeight
        ) //提供画笔开始点坐标x,y和绘制图片的大小width,height
        initOnClick()
        
        // Both pages are MineVideoFragment for the same userId, with type 1 on page 0 and type 2
        // on page 1; this order must match titles.
        fragmentList.add(
            MineVideoFragment.newInstance(
                1,
                userId
            )
        )
        fragmentList.add(
            MineVideoFragment.newInstance(
                2,
                userId
            )
        )
        // The adapter returns the prebuilt instances from fragmentList instead of creating new
        // ones, so each position always maps to the same fragment object.
        findViewById<ViewPager2>(R.id.space_info_viewpager2).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragmentList.size
            }
            
            override fun createFragment(position: Int): Fragment {
                return fragmentList[position]
            }
        }
        // Labels tab N with titles[N]; attach() needs the ViewPager2 adapter to be set already,
        // which the statement above does.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.space_info_tabLayout),
            findViewById<ViewPager2>(R.id.space_info_viewpager2)
        ) { tab, position ->
            tab.text = titles[position]
        }.attach()
        findViewById<TextView>(R.id.tv_following).setOnClickListener {
            // Only the value 1 allows access; the initial -1 and any other value show the privacy
            // toast, so taps before the card loads are refused.
            if (can_see_attention == 1) {
                val bundle = Bundle()
                bundle.putString("type", "1")
                bundle.putInt("userId", userId)
                var intent = Intent(
                    this,
                    MineFollowsAndFansActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            }else{
                ToastUtils.showShort("用户设置了隐私权限，不可查看.")
            }
        
        }
        findViewById<TextView>(R.id.tv_fans).setOnClickListener {
            // Same rule as the following count, but it checks can_see_from_attention and sends
            // type "2".
            if (can_see_from_attention == 1) {
                val bundle = Bundle()
                bundle.putString("type", "2")
                bundle.putInt("userId", userId)
                var intent = Intent(
                    this,
                    MineFollowsAndFansActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            }else{
                ToastUtils.showShort("用户设置了隐私权限，不可查看.")
            }
        }
    
    }
    
    override fun observer() {
        mViewModel.userCardInfo.observe(this, { it ->
            if (it.head == null) {
                return@observe
            }
            // On the viewer's own profile the menu icon becomes invisible and keeps its space,
            // while the follow and message buttons are removed from the layout.
            if (it.isIs_me) {
                findViewById<EaseImageView>(R.id.img_info).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_follow).visibility = View.GONE
                findViewById<ImageView>(R.id.tv_follow_right).visibility = View.GONE
            }
            can_see_attention = it.can_see_attention
            can_see_from_attention = it.can_see_from_attention
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                this,
                it.head,
                findViewById<ImageView>(R.id.img_avatar),
                R.mipmap.mask
            )
            // The click handlers and showDialog read these copies later. Only another card changes
            // them again, apart from is_attention and isTop, which the observers below flip.
            room_id = it.room_id
            is_attention = it.is_attention
            isTop = it.is_top
            is_friend = it.is_friend
            avatarUrl = it.head!!
            nickName = it.username
            val tv_name = findViewById<TextView>(R.id.tv_name)
            tv_name.text = it.username
            val tv_follow = findViewById<TextView>(R.id.tv_follow)
            // Only 1 means followed; 0, -1 or any other value shows the follow label on red.
            if (it.is_attention == 1) {
                tv_follow.text = "取消关注"
                tv_follow.background =
                    tv_follow.resources.getDrawable(R.drawable.shape_gray_5_radius)
        
            } else {
                tv_follow.text = "+ 关注"
                tv_follow.background =
                    tv_follow.resources.getDrawable(R.drawable.shape_red_5_radius)
        
            }
            // The label changes at tap time from the stored is_attention, before the server
            // answers, and the stored value flips only when isAttention emits. Example: with
            // is_attention 0 the unfollow label shows at once, and the field becomes 1 when the
            // reply arrives. Each new card replaces this listener.
            tv_follow.setOnClickListener {
                if (is_attention == 0) {
                    tv_follow.text = "取消关注"
                    tv_follow.background =
                        tv_follow.resources.getDrawable(R.drawable.shape_gray_5_radius)
                } else {
                    tv_follow.text = "+ 关注"
                    tv_follow.background =
                        tv_follow.resources.getDrawable(R.drawable.shape_red_5_radius)
                }
                mViewModel.attentionUser(userId)
            }
    
            // sex 0 clears the end icon, 1 shows the male icon, and any other value shows the
            // other icon; the icon goes in the end (right) slot of the name.
            when (it.sex) {
                0 -> {
                    findViewById<TextView>(R.id.tv_name).setCompoundDrawables(
                        null,
                        null,
                        null,
                        null
                    )
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_name).setCompoundDrawables(
                        null,
                        null,
                        drawableMale,
                        null
                    )
                }
                else -> {
                    findViewById<TextView>(R.id.tv_name).setCompoundDrawables(
                        null,
                        null,
                        drawableGirl,
                        null
                    )
                }
            }
            // The praise count arrives already formatted as a string, while the follow and fan
            // counts are numbers converted here.
            val tv_praise_num = findViewById<TextView>(R.id.tv_praise_num)
            tv_praise_num.text = it.praise_num_str
            val tv_following_num = findViewById<TextView>(R.id.tv_following_num)
            tv_following_num.text = it.attention_num.toString()
            val tv_fans_num = findViewById<TextView>(R.id.tv_fans_num)
            tv_fans_num.text = it.fans_num.toString()
        })
        
        // Toggles is_attention on every emission without reading result, so each emission, whether
        // true, false or null, counts as one completed follow change.
        mViewModel.isAttention.observe(this, object : Observer<Boolean> {
            override fun onChanged(result: Boolean?) {
                if (is_attention == 1) {
                    is_attention = 0
                } else {
                    is_attention = 1
                }
                // Broadcasts event FOLLOW_PRAISE_SPACE on the default EventBus so that subscribers elsewhere can
                // react to the follow change.
                EventBus.getDefault().post(
                    EventCenter<Int>(
                        EventConstant.FOLLOW_PRAISE_SPACE
                    )
                )
            }
        })
        
        // Both observers are stateless singletons, so registering them here holds no reference to
        // the activity.
        mViewModel.requestLiveData.observe(this, RequestObserver)
        // chatTopLiveData has two observers: this singleton shows a toast and refreshes the home
        // list, and the lambda below updates isTop.
        mViewModel.chatTopLiveData.observe(this, ChatTopObserver)
        // A pin or unpin that went through flips what the menu offers next.
        mViewModel.chatTopLiveData.observe(this) { if (it is NetResult.Success) isTop = 1 - isTop }
        // The emitted Int becomes the room_id extra. The other extras match the friend branch in
        // initOnClick, so a change to one should be made in the other as well.
        mViewModel.sessionLivaData.observe(this) {
            val bundle = Bundle()
            bundle.putInt("id", userId)
            bundle.putString("nickname", nickName)
            bundle.putInt("room_id", it)
            bundle.putInt("type", 1)
            bundle.putString("from", ChatWordActivity.FROM_SPACE_INFO)
            bundle.putInt("is_friend", is_friend)
            val intent = Intent(
                this,
                ChatWordActivity::class.java
            )
            intent.putExtras(bundle)
            startActivity(intent)
        }
    
    }
    @JvmField var userId: Int = -1
    /**
     * Copied from the card and passed to the chat screen; it stays empty until a card loads.
     */
    var nickName = ""
    private fun initOnClick() {
        findViewById<EaseImageView>(R.id.img_info).setOnClickListener {
            showDialog()
        }
        findViewById<ImageView>(R.id.tv_follow_right).setOnClickListener {
            // Only is_friend 0 goes through makeSession, whose room id comes back through
            // sessionLivaData. Any other value, including the initial -1, opens the chat at once
            // with the stored room_id, which is 0 before a card arrives.
            if (is_friend == 0) {
                mViewModel.makeSession(userId)
            } else {
                val bundle = Bundle()
                bundle.putInt("id", userId)
                bundle.putString("nickname", nickName)
                bundle.putInt("room_id", room_id)
                bundle.putInt("type", 1)
                bundle.putString("from", ChatWordActivity.FROM_SPACE_INFO)
                bundle.putInt("is_friend", is_friend)
                val intent = Intent(
                    this,
                    ChatWordActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.img_avatar).setOnClickListener {
            val bundle = Bundle()
            // avatarUrl stays empty until a card with a head image arrives.
            bundle.putString("url", avatarUrl)
            bundle.putString("from", "2")
            var intent = Intent(
                this,
                MineAvatarActivity::class.java
            )
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }
    
    
    /**
     * Shows the server message as a toast on success or the error message on failure; a null value
     * is ignored.
     */
    private object RequestObserver : Observer<NetResult<*>> {
        override fun onChanged(value: NetResult<*>?) {
            when (value) {
                is NetResult.Success -> {
                    ToastUtils.showShort(value.msg)
                }
                is NetResult.Error -> {
                    ToastUtils.showShort(value.exception.msg)
                }
                null -> {}
            }
        }
    
    }
    
    /**
     * On success it also posts true to HomeFragment.instance.refreshData. postValue delivers the
     * update on the main thread, whichever thread this runs on.
     */
    private object ChatTopObserver : Observer<NetResult<*>> {
        override fun onChanged(value: NetResult<*>?) {
            when (value) {
                is NetResult.Success -> {
                    HomeFragment.instance.refreshData.postValue(true)
                    ToastUtils.showShort(value.msg)
                }
                is NetResult.Error -> {
                    ToastUtils.showShort(value.exception.msg)
                }
                null -> {}
            }
        }
    
    }
    
    /**
     * Called from the menu when is_friend is 0.
     */
    private fun sendFriendRequest() {
        mViewModel.requestFriend(userId)
    }
    
    /**
     * Called from the menu for friends. The same request serves pinning and unpinning, and the
     * isTop flip on success picks the next label.
     */
    private fun friendTop() {
        mViewModel.chatTop(userId)
    }
    
    /**
     * Rebuilt on every showDialog call; the click lambdas read this field when they dismiss, so
     * they act on the dialog built last.
     */
    private lateinit var shareDialog: CommonDialog
    var room_id = 0
    
    
    /**
     * 1 means pinned. The card sets it, and each successful chatTop reply flips it with 1 - isTop,
     * so it alternates 0 and 1 only while it starts at one of them.
     */
    var isTop = 0
    private fun showDialog() {
        shareDialog = CommonDialog.Builder(this)
            .setView(R.layout.dialog_space)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
            .setOnClickListener(R.id.tv_top) {
                // Same is_friend rule as the label below: 0 sends a friend request, and any other
                // value toggles pinning.
                if (is_friend == 0) {
                    sendFriendRequest()
                } else {
                    friendTop()
                }
            
                shareDialog.dismiss()
            }.setOnClickListener(R.id.tv_add_recommend_friend) {
                val bundle = Bundle()
                bundle.putInt("id", userId)
                var intent = Intent(
                    this,
                    SpaceRecommend2FriendActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            
                shareDialog.dismiss()
            }.setOnClickListener(R.id.tv_qr) {
                val bundle = Bundle()
                bundle.putInt("from", 2)
                // The QR screen gets the id as a String and from as an Int, unlike the Int id
                // extra used elsewhere.
                bundle.putString("id", userId.toString())
                var intent = Intent(
                    this,
                    MineQrActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            
                //二维码
                shareDialog.dismiss()
            }.setOnClickListener(R.id.tv_dismiss) {
                shareDialog.dismiss()
            }.setOnClickListener(R.id.tv_tip_off) {
                val bundle = Bundle()
                var intent = Intent(
                    this,
                    MineTip_offActivity::class.java
                )
                intent.putExtras(bundle)
                startActivity(intent)
            }
            .create()
        var tv = shareDialog.getView(R.id.tv_top) as TextView
        // The cases are checked in order, so a non-friend always sees the add-friend label
        // whatever isTop holds. Example: is_friend 1 with isTop 1 gives the unpin label.
        when {
            is_friend == 0 -> {
                tv.text = "添加好友"
            }
            isTop == 1 -> {
                tv.text = "取消置顶"
            }
            else -> {
                tv.text = "置顶会话"
            }
        }
        shareDialog.show()
    }
    
    
    /**
     * Indexed by tab position, so it needs one entry per page in fragmentList.
     */
    private val titles by lazy {
        arrayOf<String>("我的发布","我的点赞")
    }
    
    /**
     * Filled in initView and read by position in the pager adapter.
     */
    val fragmentList = ArrayList<Fragment>()
    /**
     * These flags stay -1 until the first card arrives. Each check compares them with 0 or 1, so
     * -1 falls into whichever branch is the else.
     */
    var is_attention = -1
    var is_friend = -1
    var avatarUrl = ""
    var can_see_attention  = -1
    var can_see_from_attention  = -1
}
