/*
 * Robolectric tests drive the "mine" tab and the profile, avatar, QR, message, follow, video,
 * advice and settings screens reached from it, against the server that TestHost provides. start
 * registers the accounts, runs an optional setup while logged in as the first other user, then
 * logs me in and walks from the splash screen to MainAppActivity, storing it in main, which
 * mineTab and info need, so those helpers may run only after main is set. Data is seeded straight
 * through the MineRepository and SpaceRepository held by Koin, and ok unwraps a NetResult.Success,
 * failing the test on any other result. started takes the next started activity's class name from
 * the application's shadow, so drainStarted clears earlier starts before a check.
 */
package com.velneren.chat

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.login.UserManager
import com.mivivex.login.ui.LoginActivity
import com.mivivex.login.ui.UpdatePhoneActivity
import com.mivivex.login.ui.UserPrivateProtocolActivity
import com.mivivex.login.ui.UserProtocolActivity
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.home.ScanQrActivity
import com.velneren.chat.ui.mine.*
import com.velneren.chat.ui.mine.fragment.MineFollowsAndFansFragment
import com.velneren.chat.ui.mine.fragment.MineFragment
import com.velneren.chat.ui.mine.fragment.MineSpaceFragment
import com.velneren.chat.ui.mine.fragment.MineVideoFragment
import com.velneren.chat.ui.space.SpaceCommentFragment
import com.velneren.chat.ui.space.SpaceFragment
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.velneren.chat.ui.space.SpaceRepository
import com.velneren.chat.view.SpaceVideoPlayer
import com.velneren.chat.view.likebutton.LikeButton
import com.win.lib_net.model.NetResult
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineJobsTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    private val me = "13800000001"
    private val other = "13800000002"
    /**
     * Set by start, or directly in the logged-out test; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainAppActivity

    /**
     * Each call looks the repository up in Koin again instead of caching it.
     */
    private fun mine() = KoinContextHandler.get().get<MineRepository>()
    /**
     * The cast throws for any result that is not a Success, which fails the test at that point.
     */
    private fun <T> ok(r: NetResult<T>): T = (r as NetResult.Success<T>).data
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Advances only the main looper's fake clock; no real time passes.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees the next
     * start and null once none are left.
     */
    private fun started(): String? = shadowOf(TestHost.app).nextStartedActivity?.component?.className
    /**
     * The loop body is empty because started() does the consuming.
     */
    private fun drainStarted() { while (started() != null) Unit }
    /**
     * Scrolls so the row gets laid out and runs the looper, then returns its view; the !! fails if
     * no holder is bound at that position.
     */
    private fun RecyclerView.row(i: Int): View { scrollToPosition(i); TestHost.idle(); return findViewHolderForAdapterPosition(i)!!.itemView }

    /** Registers [others] and me, runs [setup] as the first other user, then logs me in and starts the app. */
    private fun start(vararg others: String, setup: () -> Unit = {}): Int {
        others.forEach { TestHost.register(it) }
        TestHost.register(me)
        if (others.isNotEmpty()) { TestHost.login(others[0]); setup() }
        val id = TestHost.login(me).user_id!!
        TestHost.launch(SplashActivity::class.java)
        main = TestHost.next(MainAppActivity::class.java)
        return id
    }

    private fun mineTab(): MineFragment {
        // Selecting the tab and idling attaches MineFragment before the fragment list is searched;
        // first throws if it is still absent.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_my
        TestHost.idle()
        return main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    }

    private fun info(): MineInfoActivity {
        mineTab().requireView().findViewById<View>(R.id.img_info).performClick()
        return TestHost.next(MineInfoActivity::class.java)
    }

    /** Publishes a video through the space tab's publish path, as the camera screen hands it over. */
    private fun publish(): Int {
        val dir = TestHost.app.cacheDir
        // A 4096-byte file stands in for the recorded video; the bytes wrap as they pass 127.
        val video = File(dir, "v.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val cover = File(dir, "c.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The bundle gives the path, a Float duration, the cover, the text and the size, in place
        // of the camera screen.
        EventBus.getDefault().post(EventCenter(EventConstant.SPACE_PUBLISH, bundleOf("path" to video.path, "time" to 3f, "cover" to cover.path,
            "content" to "我的视频", "width" to 720, "height" to 1280)))
        // The wait is on the success toast, so a toast already showing that text makes it pass at
        // once; see the reset between two publishes below.
        TestHost.waitFor("publish") { TestHost.toast() == "发布成功." }
        // The new video's id is read from the publish live data of SpaceFragment.instance; the !!
        // fails if no value was posted.
        return SpaceFragment.instance.viewModel.publishSpaceVideoLiveData.value!!.id
    }

    private fun videos(mine: MineFragment, type: Int): RecyclerView {
        // Pages are told apart by the type argument: the tests use 1 for my posts and 2 for my
        // likes.
        val page = mine.childFragmentManager.fragments.first { it is MineVideoFragment && it.arguments!!.getInt("type") == type }
        return page.requireView().findViewById(R.id.rv_mine_video)
    }

    @Test
    fun mineTabShowsTheCardMyPostsAndLikesAndRefreshesOnFollowOrPraise() {
        // As user 1, the other follows user 2 (me), which should give my card a fan count of 1.
        start(other) { runBlocking { mine().attentionUser(2) } }
        val postId = publish()
        val mine = mineTab()
        val card = mine.requireView()
        TestHost.waitFor("card") { card.text(R.id.tv_fans_num) == "1" }
        // The expected default name ends in the last four digits of my phone, 13800000001.
        assertEquals("用户0001", card.text(R.id.tv_name))
        assertEquals("0", card.text(R.id.tv_following_num))
        TestHost.waitFor("my posts") { videos(mine, 1).adapter!!.itemCount == 1 }
        // A praise made through the repository does not touch the screen; the FOLLOW_PRAISE_SPACE
        // event is what makes the card reload its counts.
        runBlocking { KoinContextHandler.get().get<SpaceRepository>().praiseVideo(postId) }
        EventBus.getDefault().post(EventCenter<Any>(EventConstant.FOLLOW_PRAISE_SPACE))
        TestHost.waitFor("praise count") { card.text(R.id.tv_praise_num) == "1" }
        card.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.mine_viewpager2).currentItem = 1
        TestHost.idle()
        TestHost.waitFor("my likes") { videos(mine, 2).adapter!!.itemCount == 1 }
    }

    @Test
    fun myInfoMenuOpensEachScreenSharesAndClearsTheCache() {
        start()
        val info = info()
        // Each click is checked right away, so every button is paired with the one activity it
        // started.
        mapOf(R.id.btn_mine_qr to MineQrActivity::class.java, R.id.btn_message to MineMessageActivity::class.java,
            R.id.btn_advice to MineAdviceActivity::class.java, R.id.btn_set to SetActivity::class.java,
            R.id.tv_edit_info to MineInfoEditActivity::class.java, R.id.img_avatar to MineAvatarActivity::class.java
        ).forEach { (button, screen) -> info.click(button); assertEquals(screen.name, started()) }
        // The share dialog must close on its dismiss view.
        info.click(R.id.btn_share)
        val share = ShadowDialog.getLatestDialog()
        assertTrue(share.isShowing)
        share.findViewById<View>(R.id.tv_dismiss).performClick()
        assertFalse(share.isShowing)
        // External storage is marked as mounted before externalCacheDir is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val cached = File(info.externalCacheDir, "x.tmp").apply { writeText("x") }
        info.click(R.id.btn_clear_cache)
        // The file is checked straight after the click with no wait, so the cache is expected to
        // be cleared synchronously.
        assertFalse(cached.exists())
    }

    @Test
    fun editNicknameAndSexIsSavedAndShownOnTheCard() {
        val myId = start()
        val card = mineTab().requireView()
        info().click(R.id.tv_edit_info)
        val edit = TestHost.next(MineInfoEditActivity::class.java)
        // Padding spaces are typed on purpose; the card and the server both expect the trimmed
        // name.
        edit.findViewById<EditText>(R.id.et_nickname).setText("  小红 ")
        edit.click(R.id.tv_sex_sel)
        // Choosing the girl option is what makes the saved sex come back as 2.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fl_girl).performClick()
        edit.click(R.id.toolbar_subtitle)
        TestHost.waitFor("save") { edit.isFinishing }
        assertEquals("修改成功", TestHost.toast())
        assertEquals("小红", card.text(R.id.tv_name))
        // Index 2 of compoundDrawables is the right-hand drawable, which is expected to be set
        // once the sex is saved.
        assertNotNull(card.findViewById<TextView>(R.id.tv_name).compoundDrawables[2])
        val saved = runBlocking { ok(mine().getUserCardInfo(myId)) }
        assertEquals("小红" to 2, saved.username to saved.sex)
    }

    @Test
    fun avatarFromTheGalleryIsUploadedSavedAndDownloaded_othersCannotBeChanged() {
        val myId = start(other)
        val info = info()
        info.click(R.id.img_avatar) // no avatar yet
        val avatar = TestHost.next(MineAvatarActivity::class.java)
        avatar.click(R.id.drop_down)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fl_photo).performClick()
        val picker = shadowOf(avatar).nextStartedActivityForResult
        // The gallery picker is expected to be started for a result with request code 188.
        assertEquals(188, picker.requestCode)
        val photo = File(TestHost.app.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The picker's result is faked with one LocalMedia whose compressPath points at the 16x16
        // PNG.
        shadowOf(avatar).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { compressPath = photo.path })))
        // The upload is done once the server's head URL contains the uploads path; the locally
        // stored login must then hold the same URL.
        TestHost.waitFor("saved head") { runBlocking { ok(mine().getUserCardInfo(myId)).head.contains("/uploads/") } }
        assertEquals(ok(runBlocking { mine().getUserCardInfo(myId) }).head, UserManager.getLoginInfo()!!.head)
        TestHost.waitFor("avatar shown") { avatar.findViewById<android.widget.ImageView>(R.id.img_avatar).drawable is BitmapDrawable }
        avatar.click(R.id.download)
        TestHost.waitFor("download") { TestHost.toast() == "保存图库成功" }

        // User 1 is the other account, so this opens someone else's profile.
        val profile = TestHost.launch(SpacePersonalInfoActivity::class.java, android.content.Intent().putExtra("id", 1))
        profile.click(R.id.img_avatar)
        // For another user's avatar the drop-down menu is hidden, so it cannot be changed.
        assertEquals(View.GONE, TestHost.next(MineAvatarActivity::class.java).findViewById<View>(R.id.drop_down).visibility)
    }

    @Test
    fun myQrCodeHoldsMyIdWhichTheScannerReadsBack() {
        val myId = start()
        info().click(R.id.btn_mine_qr)
        val qr = TestHost.next(MineQrActivity::class.java)
        assertEquals("我的二维码", qr.findViewById<View>(android.R.id.content).text(R.id.toolbar_title))
        // The QR bitmap is taken from the ImageView before the download, to be fed to the scanner
        // directly.
        val bitmap = (qr.findViewById<android.widget.ImageView>(R.id.img_qr).drawable as BitmapDrawable).bitmap
        qr.click(R.id.download)
        TestHost.idle()
        assertEquals("保存成功", TestHost.toast())
        val scan = TestHost.launch(ScanQrActivity::class.java)
        // Decoding the bitmap directly leaves out the camera; the scanner then opens the profile
        // of the id the code holds.
        scan.findViewById<ZXingView>(R.id.zxingScan).decodeQRCode(bitmap)
        assertEquals(myId, TestHost.next(SpacePersonalInfoActivity::class.java).userId)
    }

    @Test
    fun messagesPageThroughTheNoticesAndOpenADetail() {
        start()
        // Sixteen complaints give sixteen notices, one more than the first page holds.
        runBlocking { (1..16).forEach { mine().complaintAdd("t$it", "c$it") } }
        mineTab().requireView().findViewById<View>(R.id.img_message).performClick()
        val messages = TestHost.next(MineMessageActivity::class.java)
        val list = messages.findViewById<RecyclerView>(R.id.rv_message)
        // The first page shows 15 rows; scrolling to the last row and advancing the clock loads
        // the 16th.
        TestHost.waitFor("page 1") { list.adapter!!.itemCount == 15 }
        list.row(14); later(1000)
        TestHost.waitFor("page 2") { list.adapter!!.itemCount == 16 }
        // Row 0 is expected to be the newest notice, the one for complaint t16.
        list.row(0).performClick()
        val detail = TestHost.next(MineMessageDetailActivity::class.java).findViewById<View>(android.R.id.content)
        assertEquals("投诉已提交", detail.text(R.id.tv_title))
        assertEquals("我们已收到你的投诉: t16", detail.text(R.id.tv_content))
    }

    @Test
    fun messagesWhileLoggedOutOpenLogin() {
        TestHost.launch(SplashActivity::class.java)
        main = TestHost.next(MainAppActivity::class.java)
        val mine = mineTab()
        // Starts recorded before the tap are cleared, so started() sees only what the message
        // button opens.
        drainStarted()
        mine.requireView().findViewById<View>(R.id.img_message).performClick()
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun followsPageToTheEndUnfollowRemovesARowAndFansFollowBackAndUnfollow() {
        val others = (2..22).map { "138000000%02d".format(it) }.toTypedArray()
        start(*others) { runBlocking { mine().attentionUser(22) } }
        runBlocking { (1..others.size).forEach { mine().attentionUser(it) } }
        val card = mineTab().requireView()
        card.findViewById<View>(R.id.tv_following).performClick()
        val screen = TestHost.next(MineFollowsAndFansActivity::class.java)
        fun list(type: Int) = screen.supportFragmentManager.fragments.first { it is MineFollowsAndFansFragment && it.arguments!!.getInt("type") == type }
            .requireView().findViewById<RecyclerView>(R.id.rv_mine_video)
        val follows = list(1)
        // Pages hold 10 rows: the thresholds are 10, 20 and finally 21, and scrolling to the last
        // row each time asks for the next page.
        for (page in 1..3) { TestHost.waitFor("page $page") { follows.adapter!!.itemCount >= minOf(10 * page, 21) }; follows.row(follows.adapter!!.itemCount - 1) }
        TestHost.waitFor("all follows") { follows.adapter!!.itemCount == 21 }
        // Unfollowing from the follows list removes the row and lowers the count on the card from
        // 21 to 20.
        follows.row(0).findViewById<View>(R.id.tv_attention).performClick()
        TestHost.waitFor("unfollowed") { follows.adapter!!.itemCount == 20 }
        TestHost.waitFor("card count") { card.text(R.id.tv_following_num) == "20" }

        val fans = list(2)
        TestHost.waitFor("fan") { fans.adapter!!.itemCount == 1 }
        // Each pair holds the label the fan row should show after one click and my following count
        // on the server: the first click drops it to 19, the second brings it back to 20.
        listOf("+ 关注" to 19, "取消关注" to 20).forEach { (label, following) ->
            fans.row(0).findViewById<View>(R.id.tv_attention).performClick()
            // User 22 is me, so this reads my own following count from the server.
            TestHost.waitFor("server") { runBlocking { ok(mine().getUserCardInfo(22)).attention_num } == following }
            TestHost.waitFor("the row says $label") { fans.row(0).text(R.id.tv_attention) == label }
        }
    }

    @Test
    fun myVideoPlaysPraisesOpensCommentsAndTheAuthorAndIsDeleted() {
        start()
        publish()
        val mine = mineTab()
        // Waiting for a bound holder, not just an item count, lets row(0) be clicked right after.
        TestHost.waitFor("my posts") { videos(mine, 1).findViewHolderForAdapterPosition(0) != null }
        videos(mine, 1).row(0).performClick()
        val space = TestHost.next(MineSpaceActivity::class.java)
        val list = space.findViewById<RecyclerView>(R.id.rv_qone_list)
        TestHost.waitFor("video") { list.childCount == 1 }
        // 200 ms of fake time lets the player start before isPlaying is checked.
        later(200)
        val row = list.getChildAt(0)
        assertTrue(row.findViewById<SpaceVideoPlayer>(R.id.video).isPlaying)
        row.findViewById<View>(R.id.img_dz).performClick()
        TestHost.waitFor("praise") { row.text(R.id.tv_dz_num) == "1" }
        row.findViewById<View>(R.id.img_xx).performClick()
        TestHost.idle()
        // The comment sheet is found through whichever page fragment holds a child tagged
        // qone_comment.
        val page = space.supportFragmentManager.fragments.first { it.childFragmentManager.findFragmentByTag("qone_comment") != null }
        // The clock is advanced inside the predicate, so each check gives the sheet more fake time
        // to load.
        TestHost.waitFor("comments") { later(100); (page.childFragmentManager.findFragmentByTag("qone_comment") as SpaceCommentFragment).view?.text(R.id.tv_title) == "暂无评论" }
        // Earlier starts are cleared, so started() sees only what the author avatar opens.
        drainStarted()
        row.findViewById<View>(R.id.img_head).performClick()
        assertEquals(SpacePersonalInfoActivity::class.java.name, started())
        row.findViewById<View>(R.id.img_share).performClick()
        // Deleting goes through the share dialog and then an alert's positive button; afterwards
        // the list must be empty.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_del_space).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("deleted") { TestHost.toast() == "刪除成功" }
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aPraiseAnsweredAfterItsVideoScrolledAwayShowsWhenTheVideoComesBack() {
        start()
        publish()
        // Without the reset the first publish's success toast would still be showing and the
        // second publish's wait would pass at once.
        ShadowToast.reset()
        publish()
        val mine = mineTab()
        TestHost.waitFor("my posts") { videos(mine, 1).adapter!!.itemCount == 2 }
        videos(mine, 1).row(0).performClick()
        val space = TestHost.next(MineSpaceActivity::class.java)
        val list = space.findViewById<RecyclerView>(R.id.rv_qone_list)
        TestHost.waitFor("videos") { list.adapter!!.itemCount == 2 }
        // The server answers once the user has moved on to the next video.
        synchronized(TestHost.server) {
            list.row(0).findViewById<View>(R.id.img_dz).performClick()
            list.row(1)
        }
        val page = space.supportFragmentManager.fragments.first { it is MineSpaceFragment } as MineSpaceFragment
        // The praise reaches the fragment's list data even though its row was scrolled away when
        // the answer came.
        TestHost.waitFor("praise") { page.listInfoList[0].is_praise == 1 }
        // Scrolling back rebinds row 0 from that data, so the count and the liked state both show.
        assertEquals("1", list.row(0).text(R.id.tv_dz_num))
        assertTrue(list.row(0).findViewById<LikeButton>(R.id.img_dz).isLiked)
    }

    /** The latest toast is a request's error naming the server it could not reach. */
    private fun unreachable() = TestHost.toast()?.contains(System.getProperty("chat.server")!!) == true

    /** Opens my avatar screen and hands it [image] as the gallery's pick. */
    private fun pickAvatar(image: File, beforePick: () -> Unit = {}): MineAvatarActivity {
        info().click(R.id.img_avatar)
        val avatar = TestHost.next(MineAvatarActivity::class.java)
        avatar.click(R.id.drop_down)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fl_photo).performClick()
        val picker = shadowOf(avatar).nextStartedActivityForResult
        // beforePick runs after the picker has started but before its result arrives, so a test
        // can stop the server at exactly that point.
        beforePick()
        shadowOf(avatar).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { compressPath = image.path })))
        return avatar
    }

    @Test
    fun anAvatarUploadWithoutNetworkShowsTheErrorAndChangesNothing() {
        start()
        val photo = File(TestHost.app.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The server is stopped only after the picker opened, so only the upload fails; the reset
        // means any toast seen comes from that failure.
        pickAvatar(photo) { TestHost.server.stop(); ShadowToast.reset() }
        TestHost.waitFor("the error") { unreachable() }
        assertEquals("", UserManager.getLoginInfo()!!.head)
    }

    @Test
    fun anAnimatedAvatarIsNotSavedAsAPicture() {
        start()
        // A two-frame 1x1 GIF.
        val frame = { pixel: Int -> listOf(0x21, 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, pixel, 1, 0) }
        val gif = "GIF89a".toByteArray() + (listOf(1, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0x21, 0xFF, 11) +
            "NETSCAPE2.0".map { it.code } + listOf(3, 1, 0, 0, 0) + frame(0x44) + frame(0x4C) + 0x3B).map { it.toByte() }
        // The GIF is handed over as the gallery's pick in the same way as the PNG.
        val avatar = pickAvatar(File(TestHost.app.cacheDir, "a.gif").apply { writeBytes(gif) })
        // The wait is on a GifDrawable, so the animation is loaded before the download is tried.
        TestHost.waitFor("avatar shown") { avatar.findViewById<android.widget.ImageView>(R.id.img_avatar).drawable is GifDrawable }
        ShadowToast.reset()
        avatar.click(R.id.download)
        // The refusal is checked without waiting, so it is expected to happen synchronously.
        assertEquals("保存失败", TestHost.toast())
    }

    @Test
    fun privacyRowsWaitForTheConfigAndFailedRequestsShowTheirError() {
        start()
        drainStarted()
        lateinit var privacy: SetPrivacyActivity
        // A row tapped before the config has come opens nothing.
        synchronized(TestHost.server) {
            privacy = TestHost.launch(SetPrivacyActivity::class.java)
            privacy.click(R.id.tv_look_public)
        }
        // A tap before the config has loaded opens nothing.
        assertNull(started())
        val content = privacy.findViewById<View>(android.R.id.content)
        TestHost.waitFor("config") { content.text(R.id.tv_look_public_status) == "所有人" }
        // Without network, switching the contact box and opening the screen again show the error.
        TestHost.server.stop()
        ShadowToast.reset()
        privacy.click(R.id.ck_contact_switch)
        TestHost.waitFor("the switch's error") { unreachable() }
        ShadowToast.reset()
        TestHost.launch(SetPrivacyActivity::class.java)
        TestHost.waitFor("the config's error") { unreachable() }
    }

    @Test
    fun adviceRefusesAnEmptyTitleOrContentThenSubmits() {
        start()
        info().click(R.id.btn_advice)
        val advice = TestHost.next(MineAdviceActivity::class.java)
        advice.findViewById<EditText>(R.id.et_advice_content).setText("内容")
        // The title is checked before the content, and content made only of spaces counts as
        // empty.
        advice.click(R.id.btn_submit)
        assertEquals("请输入标题", TestHost.toast())
        advice.findViewById<EditText>(R.id.et_advice_title).setText("标题")
        advice.findViewById<EditText>(R.id.et_advice_content).setText("  ")
        advice.click(R.id.btn_submit)
        assertEquals("请输入内容", TestHost.toast())
        advice.findViewById<EditText>(R.id.et_advice_content).setText("内容")
        advice.click(R.id.btn_submit)
        TestHost.waitFor("submit") { advice.isFinishing }
        assertEquals("提交成功", TestHost.toast())
    }

    @Test
    fun tipOffFromAProfileShowsItWasSubmitted() {
        start(other)
        val profile = TestHost.launch(SpacePersonalInfoActivity::class.java, android.content.Intent().putExtra("id", 1))
        profile.click(R.id.img_info)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_tip_off).performClick()
        TestHost.next(MineTip_offActivity::class.java).click(R.id.btn_tip_off)
        assertEquals("举报信息提交成功", TestHost.toast())
    }

    @Test
    fun settingsOpenPhonePasswordPrivacyAboutAndLogOut() {
        start()
        // The token is kept from before logout to prove afterwards that the server no longer
        // accepts it.
        val token = UserManager.getToken()
        info().click(R.id.btn_set)
        val set = TestHost.next(SetActivity::class.java)
        // Both buttons open UpdatePhoneActivity, told apart only by the from extra: 1 for the
        // phone, 2 for the password.
        listOf(R.id.btn_update_phone to 1, R.id.btn_update_password to 2).forEach { (button, from) ->
            set.click(button)
            val intent = shadowOf(TestHost.app).nextStartedActivity
            assertEquals(UpdatePhoneActivity::class.java.name to from, intent.component!!.className to intent.getIntExtra("from", 0))
        }
        set.click(R.id.btn_privacy); assertEquals(SetPrivacyActivity::class.java.name, started())
        set.click(R.id.btn_about); assertEquals(SetAboutActivity::class.java.name, started())
        // The socket service is captured before logout, since the check afterwards is that it was
        // stopped by itself.
        val socket = TestHost.app.jWebSClientService!!
        set.click(R.id.btn_exit)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("logout") { set.isFinishing }
        assertEquals(LoginActivity::class.java.name, started())
        assertFalse(UserManager.isLogin())
        assertTrue(shadowOf(socket).isStoppedBySelf)
        val api = com.win.lib_net.net.RetrofitClient.getInstance().create(com.velneren.chat.http.ApiService::class.java)
        // After logout the old token gets a 401 from the server's config endpoint.
        assertEquals(401, runBlocking { api.getConfig(token!!) }.code)
    }

    @Test
    fun aChangedPrivacySettingIsWhatTheNextOpenShows() {
        start()
        ShadowToast.reset()
        val privacy = TestHost.launch(SetPrivacyActivity::class.java)
        val content = privacy.findViewById<View>(android.R.id.content)
        TestHost.waitFor("config") { content.text(R.id.tv_look_public_status) == "所有人" }
        assertTrue(privacy.findViewById<CheckBox>(R.id.ck_contact_switch).isChecked)
        // Merely opening the screen must not save the settings again, so no toast may appear.
        assertNull("opening re-saves nothing", TestHost.toast())
        // The first round picks the only-me option; the second only reopens the choice screen,
        // which must already show that option checked.
        repeat(2) {
            privacy.click(R.id.tv_look_public)
            val switch = TestHost.next(SetPrivacySwitchActivity::class.java)
            if (it == 0) switch.click(R.id.rb_only_self)
            TestHost.waitFor("saved") { content.text(R.id.tv_look_public_status) == "自己" }
            later(500)
            assertTrue(switch.findViewById<android.widget.RadioButton>(R.id.rb_only_self).isChecked)
            // Finishing the choice screen by hand leaves the privacy screen as the one under test
            // for the next round.
            switch.finish()
        }
        // A new privacy screen loads the saved value from the server, not from the screen that
        // changed it.
        val reopened = TestHost.launch(SetPrivacyActivity::class.java).findViewById<View>(android.R.id.content)
        TestHost.waitFor("config again") { reopened.text(R.id.tv_look_public_status) == "自己" }
    }

    @Test
    fun aboutOpensBothProtocolPages() {
        start()
        val about = TestHost.launch(SetAboutActivity::class.java)
        about.click(R.id.tv_user_serve_protocol)
        TestHost.next(UserProtocolActivity::class.java)
        about.click(R.id.tv_user_private_protocol)
        TestHost.next(UserPrivateProtocolActivity::class.java)
    }
}
