/*
 * Drives the space pages of the app end to end under Robolectric against the server TestHost runs.
 * The tests cover feeds, paging, playback, praise, follow, comments, publishing, the author's page
 * and sharing. Each test registers and logs in through users() before startApp(), which opens the
 * app from the splash screen and stores the shown SpaceFragment. Every other helper reads the page
 * and its tabs through that fragment. Waiting goes through await(), which advances the main looper
 * clock by 100 ms per check, so delayed posts and timers in the app run without real time passing.
 * Publishing chains record() and the success toast, leaving the new post first in tab 0.
 */
package com.velneren.chat

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.cgfay.camera.PreviewEngine
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mivivex.login.ui.LoginActivity
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.ui.home.HomeRepository
import com.velneren.chat.ui.mine.MineQrActivity
import com.velneren.chat.ui.space.SpaceFragment
import com.velneren.chat.ui.space.SpaceHotFragment
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.velneren.chat.ui.space.SpaceRecommend2FriendActivity
import com.velneren.chat.ui.space.SpaceRepository
import com.velneren.chat.view.SpaceVideoPlayer
import com.velneren.chat.view.likebutton.LikeButton
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpaceJobsTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    /**
     * Counts recordings within one test, so each record() writes a new file: rec1.mp4, rec2.mp4
     * and so on in the app's cache directory.
     */
    private var recordings = 0
    /**
     * Set by startApp(). Every helper that reads the space page or its tabs throws an
     * uninitialized-lateinit error if called earlier.
     */
    private lateinit var spaceFragment: SpaceFragment

    /** Registers the phones, then logs in the first, through the app's screens; returns its id. */
    private fun users(vararg phones: String): Int {
        phones.forEach { TestHost.register(it) }
        return TestHost.login(phones[0]).user_id
    }

    /** The app's start, consent given, on the space page. */
    private fun startApp(): MainAppActivity {
        TestHost.launch(SplashActivity::class.java)
        val main = TestHost.next(MainAppActivity::class.java)
        // The safe calls let this step pass when no dialog is showing; when one is, its confirm
        // view is clicked.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_confirm)?.performClick()
        // Setting selectedItemId switches pages as a tap would, and idle() lets SpaceFragment be
        // created before it is looked up below.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_space
        TestHost.idle()
        // Taken from the screen, not from SpaceFragment.instance: compiled code may keep the instance
        // of an earlier test (TestHost.newProcess rewrites a static final field).
        spaceFragment = main.supportFragmentManager.fragments.filterIsInstance<SpaceFragment>().single()
        return main
    }

    /** Like TestHost.waitFor, and lets the app's timers (delays, frames) run as time passes. */
    private fun await(what: String, done: () -> Boolean) = TestHost.waitFor(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    // ToastUtils writes the text into the toast's own view.

    private fun awaitToast(text: String) = await("toast $text") { TestHost.toast() == text }

    private fun space() = spaceFragment.requireView()

    /**
     * Tabs are used as 0 for the tab a publish lands in, 1 for the hot tab and 2 for the follow
     * tab. The cast fails if the fragment at i is of another type.
     */
    private fun tab(i: Int) = spaceFragment.fragmentList[i] as SpaceHotFragment

    private fun ids(i: Int) = tab(i).listInfoList.map { it.id }

    private fun rv(i: Int) = tab(i).requireView().findViewById<RecyclerView>(R.id.rv_qone_list)

    /**
     * Rows are bound only after layout, so this waits until a holder exists at that layout
     * position before looking up the child. T is unchecked; the caller picks the type that matches
     * id.
     */
    private fun <T : View> row(i: Int, pos: Int, id: Int): T {
        await("row $pos of tab $i") { rv(i).findViewHolderForLayoutPosition(pos) != null }
        return rv(i).findViewHolderForLayoutPosition(pos)!!.itemView.findViewById(id)
    }

    /** Selects the tab, or reselects it when it is the current one. */
    private fun selectTab(i: Int) {
        // getTabAt(i)!! throws for an index past the last tab.
        space().findViewById<TabLayout>(R.id.space_tabLayout).getTabAt(i)!!.select()
        TestHost.idle()
    }

    /** The user pulls the list of the tab down. */
    private fun pull(i: Int) {
        val layout = tab(i).requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is private, so reflection reads the one the app installed. Calling
        // it directly is the same call a finished pull gesture makes, without simulating touches.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Records a video with the camera stand-in and hands it to the app; [keep] false loses the file. */
    private fun record(keep: Boolean = true) {
        // The pre-increment gives 1 for the first recording of a test.
        val video = File(TestHost.app.cacheDir, "rec${++recordings}.mp4")
        // With keep false the path is never written; publishFailsWhenTheRecordingCannotBeUploaded
        // relies on that.
        if (keep) video.writeBytes(ByteArray(4096) { it.toByte() })
        // The device's decoder knows the recording: its first frame and its length.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
        // The bitmap's 1280 pixel height is what publishedVideoShowsFirstInTheAcquaintanceTab
        // later reads as the post's height; 12500 is the length in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        // Tapping publish starts the camera preview, and idle() lets it start. getLastStarted()
        // then returns it, and the path reaches its listener as a finished recording.
        space().findViewById<View>(R.id.img_publish).performClick()
        TestHost.idle()
        PreviewEngine.getLastStarted().previewCaptureListener.onMediaSelectedListener(video.path, 1)
        // Toasts from opening the recorder are cleared, so a following awaitToast only matches
        // what the publish shows.
        ShadowToast.reset()
    }

    /** Publishes a recording through the app and returns the new first row of the 熟人 tab. */
    private fun publish(): SpaceVideoInfo {
        // The toast comes after the post is in tab 0's list, so its first element is the new post.
        record()
        awaitToast("发布成功.")
        return tab(0).listInfoList[0]
    }

    @Test
    fun loggedOutSpaceOpensTheLoginScreenAndLoadsNoFeed() {
        startApp()
        TestHost.next(LoginActivity::class.java)
        // Nobody is logged in, so each of the three tabs stays empty.
        assertTrue((0..2).all { ids(it).isEmpty() })
    }

    @Test
    fun feedsLoadTheirPostsAndReloadOnTabReselectAndPullToRefresh() {
        users("13800000001", "13800000002")
        startApp()
        val first = publish()
        // The hot tab loaded before the post; reselecting it asks circle/circleReload for what is new.
        selectTab(1)
        // The first call only switches to the hot tab; this second call is the reselect that
        // reloads it.
        selectTab(1)
        await("hot reload") { ids(1) == listOf(first.id) }
        assertEquals(listOf(first.id), ids(0))
        assertTrue(ids(2).isEmpty())
        // Another user, a new first page of circle/index.
        ShadowToast.reset()
        // A login as another user reloads the feeds. The first user's post shows on the second
        // user's hot tab too.
        TestHost.login("13800000002")
        await("feeds of the second user") { ids(1) == listOf(first.id) }
        TestHost.login("13800000001")
        val second = publish()
        // Pulling the hot tab asks circle/circleReload for what came after its first page.
        pull(1)
        await("pulled") { ids(1) == listOf(second.id, first.id) }
    }

    @Test
    fun hotFeedPagesByTenAndStopsAtTheEmptyPage() {
        users("13800000001", "13800000002")
        startApp()
        // Eleven posts, one more than the hot feed's page of ten.
        val posts = (1..11).map { publish().id }
        TestHost.login("13800000002")
        // Trace: the first page holds 10 rows. Scrolling to row 9, the last, asks for page 2,
        // whose single post gives 11. Scrolling to row 10 asks for page 3, which is empty.
        await("first page") { ids(1).size == 10 }
        selectTab(1)
        rv(1).scrollToPosition(9)
        await("second page") { ids(1).size == 11 }
        rv(1).scrollToPosition(10)
        await("the empty page") { tab(1).page == 3 }
        // Going up and down again must not ask past the empty page. One await tick lets any
        // request start, and page stays 3.
        rv(1).scrollToPosition(0)
        rv(1).scrollToPosition(10)
        await("a while") { true }
        assertEquals(3, tab(1).page)
        // Newest first, so the order of publishing reversed.
        assertEquals(posts.reversed(), ids(1))
    }

    @Test
    fun theRowOnScreenPlaysItsVideoThroughTheCacheProxy() {
        users("13800000001")
        startApp()
        val older = publish()
        val newer = publish()
        val first = row<SpaceVideoPlayer>(0, 0, R.id.video)
        await("playing") { first.isPlaying }
        // Each player is given the post's radio value as its url.
        assertEquals(newer.radio, first.url)
        // Once the second row plays, the first must have stopped.
        rv(0).smoothScrollToPosition(1)
        val second = row<SpaceVideoPlayer>(0, 1, R.id.video)
        await("next page playing") { second.isPlaying }
        assertEquals(older.radio, second.url)
        assertFalse(first.isPlaying)
    }

    @Test
    fun praiseThenUnpraiseTogglesCountAndIcon() {
        users("13800000001")
        startApp()
        val post = publish()
        row<LikeButton>(0, 0, R.id.img_dz).performClick()
        // After the praise the count shows 1. After the unpraise it goes back to the label text
        // instead of 0.
        await("praised") { row<TextView>(0, 0, R.id.tv_dz_num).text == "1" }
        assertTrue(row<LikeButton>(0, 0, R.id.img_dz).isLiked)
        // The list's model is updated along with the row's views.
        assertEquals(1, tab(0).listInfoList[0].is_praise)
        row<LikeButton>(0, 0, R.id.img_dz).performClick()
        await("unpraised") { row<TextView>(0, 0, R.id.tv_dz_num).text == "点赞" }
        assertFalse(row<LikeButton>(0, 0, R.id.img_dz).isLiked)
        assertEquals(0, post.is_praise)
    }

    @Test
    fun followingAnAuthorFromTheFeedShowsHisPostsInTheFollowTab() {
        users("13800000001", "13800000002")
        startApp()
        val post = publish()
        TestHost.login("13800000002")
        selectTab(1)
        await("hot feed") { ids(1) == listOf(post.id) }
        // The follow control on a hot-tab row follows that row's author. Reselecting the follow
        // tab then reloads it with the author's post.
        row<View>(1, 0, R.id.check_gz).performClick()
        awaitToast("关注成功.")
        assertEquals(1, tab(1).listInfoList[0].is_attention)
        selectTab(2)
        selectTab(2)
        await("follow feed") { ids(2) == listOf(post.id) }
    }

    @Test
    fun commentsListAndAPostedCommentReloadsTheListAndCountsAsAComment() {
        users("13800000001")
        startApp()
        publish()
        // The comment sheet opens in the tab's child fragments under the tag qone_comment. Its
        // send row opens a nested sheet tagged comment.
        row<View>(0, 0, R.id.img_xx).performClick()
        TestHost.idle()
        val sheet = tab(0).childFragmentManager.findFragmentByTag("qone_comment") as DialogFragment
        val title = sheet.requireView().findViewById<TextView>(R.id.tv_title)
        await("empty list") { title.text == "暂无评论" }
        sheet.requireView().findViewById<View>(R.id.rl_send).performClick()
        TestHost.idle()
        val submit = sheet.childFragmentManager.findFragmentByTag("comment") as DialogFragment
        // The padded text is sent as typed; the row then shows it without the surrounding spaces.
        submit.requireView().findViewById<EditText>(R.id.et_comment).setText("  好看  ")
        submit.requireView().findViewById<View>(R.id.tv_send).performClick()
        awaitToast("评论成功.")
        await("reloaded list") { title.text == "1 条评论" }
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rv_comment)
        await("comment row") { list.findViewHolderForLayoutPosition(0) != null }
        assertEquals("好看", list.findViewHolderForLayoutPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_content).text)
        // The posted comment counts as a comment of the row, not as a praise.
        assertEquals("1", row<TextView>(0, 0, R.id.tv_xx_num).text)
        assertEquals("点赞", row<TextView>(0, 0, R.id.tv_dz_num).text)
    }

    @Test
    fun publishedVideoShowsFirstInTheAcquaintanceTab() {
        users("13800000001")
        startApp()
        val first = publish()
        // card_space is checked while the upload runs: visible right after record(), gone once the
        // toast shows, with the pager back on tab 0.
        record()
        assertEquals(View.VISIBLE, space().findViewById<View>(R.id.card_space).visibility)
        awaitToast("发布成功.")
        assertEquals(View.GONE, space().findViewById<View>(R.id.card_space).visibility)
        assertEquals(0, space().findViewById<ViewPager2>(R.id.space_viewpager2).currentItem)
        val second = tab(0).listInfoList[0]
        assertEquals(listOf(second.id, first.id), ids(0))
        // File names are given by the server, with the video ending .mp4 and the cover .jpg.
        assertTrue(second.radio.endsWith(".mp4") && second.cover.endsWith(".jpg"))
        assertEquals(1280, second.height)
    }

    @Test
    fun publishFailsWhenTheRecordingCannotBeUploaded() {
        users("13800000001")
        startApp()
        record(keep = false)
        awaitToast("发布失败.")
        assertEquals(View.GONE, space().findViewById<View>(R.id.card_space).visibility)
        assertTrue(ids(0).isEmpty())
    }

    /** Opens the author's personal page from the first row of the hot tab. */
    private fun openAuthor(): SpacePersonalInfoActivity {
        // Selected twice so the hot feed reloads and includes posts made after it first loaded.
        selectTab(1)
        selectTab(1)
        await("hot feed") { ids(1).isNotEmpty() }
        row<View>(1, 0, R.id.img_head).performClick()
        val page = TestHost.next(SpacePersonalInfoActivity::class.java)
        await("card") { page.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() }
        return page
    }

    /**
     * Returns the top item's label, read before the click, so a test can check which action that
     * item offered.
     */
    private fun menu(page: SpacePersonalInfoActivity, item: Int): String {
        page.findViewById<View>(R.id.img_info).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val label = dialog.findViewById<TextView>(R.id.tv_top).text.toString()
        dialog.findViewById<View>(item).performClick()
        TestHost.idle()
        return label
    }

    @Test
    fun personalPageShowsTheCardFollowsUnfollowsAndOpensAChat() {
        users("13800000001", "13800000002")
        startApp()
        val post = publish()
        TestHost.login("13800000002")
        val page = openAuthor()
        assertEquals("用户0001", page.findViewById<TextView>(R.id.tv_name).text)
        val follow = page.findViewById<TextView>(R.id.tv_follow)
        assertEquals("+ 关注", follow.text)
        follow.performClick()
        // is_attention goes 1 and back to 0, and the button text follows it each time.
        await("followed") { page.is_attention == 1 }
        assertEquals("取消关注", follow.text)
        follow.performClick()
        await("unfollowed") { page.is_attention == 0 }
        assertEquals("+ 关注", follow.text)
        // The published tab lists the author's post.
        await("published videos") {
            page.supportFragmentManager.fragments.any { f ->
                f.view?.findViewById<RecyclerView>(R.id.rv_mine_video)?.adapter?.itemCount == 1
            }
        }
        // Not a friend: the chat opens on the room friend/sendSession gives.
        page.findViewById<View>(R.id.tv_follow_right).performClick()
        // Drains the started activities, skipping any that are not ChatWordActivity. The break
        // leaves the loop when the queue is empty, and await retries on its next tick.
        var chat: Intent? = null
        await("chat") {
            while (chat == null) {
                val i = shadowOf(TestHost.app).nextStartedActivity ?: break
                if (i.component?.className == ChatWordActivity::class.java.name) chat = i
            }
            chat != null
        }
        assertEquals(post.user_id, chat!!.getIntExtra("id", 0))
        // getIntExtra falls back to 0, so a value above 0 means a room id was passed.
        assertTrue(chat!!.getIntExtra("room_id", 0) > 0)
    }

    @Test
    fun personalPageMenuAddsAFriendPinsTheChatShowsTheQrAndRecommends() {
        // author is the first user's id, the one logged in when startApp() runs.
        val author = users("13800000001", "13800000002")
        startApp()
        publish()
        val reader = TestHost.login("13800000002").user_id
        var page = openAuthor()
        // Before the friendship, the top menu item sends a friend request. After the author
        // accepts, the same item pins the chat instead.
        assertEquals("添加好友", menu(page, R.id.tv_top))
        awaitToast("好友申请已发送")
        // The author agrees.
        TestHost.login("13800000001")
        // Runs while the author is logged in, accepting the reader's request with 1.
        runBlocking { KoinContextHandler.get().get<HomeRepository>().handleFriendRequest(reader, 1) }
        TestHost.login("13800000002")
        page = openAuthor()
        assertEquals("置顶会话", menu(page, R.id.tv_top))
        awaitToast("置顶成功")
        menu(page, R.id.tv_qr)
        val qr = TestHost.next(MineQrActivity::class.java)
        // The QR page gets the author's id as a string extra.
        assertEquals(author.toString(), qr.intent.getStringExtra("id"))
        menu(page, R.id.tv_add_recommend_friend)
        val recommend = TestHost.next(SpaceRecommend2FriendActivity::class.java)
        // The only friend is the shown user himself, who is left out.
        await("friends") { recommend.findViewById<View>(R.id.tv_non_friend_data).visibility == View.VISIBLE }
    }

    @Test
    fun newPostsAtTheTopMoveDownTheRowsAlreadyShown() {
        users("13800000001")
        startApp()
        publish()
        val second = publish()
        // Both rows of the 熟人 tab have been on screen; the next post (event SPACE_REFRESH_SUCCESS) goes above them.
        rv(0).scrollToPosition(1); row<View>(0, 1, R.id.video)
        rv(0).scrollToPosition(0); row<View>(0, 0, R.id.video)
        publish()
        rv(0).scrollToPosition(1)
        // The post that was row 0 must now be bound at row 1, not left where it was.
        assertEquals(second.radio, row<SpaceVideoPlayer>(0, 1, R.id.video).url)
        // The same for what a pull of the hot tab brings (circle/circleReload).
        selectTab(1)
        selectTab(1)
        await("hot reload") { ids(1).size == 3 }
        rv(1).scrollToPosition(1); row<View>(1, 1, R.id.video)
        rv(1).scrollToPosition(0); row<View>(1, 0, R.id.video)
        // The top of the hot list before the next publish and pull.
        val top = tab(1).listInfoList[0]
        publish()
        pull(1)
        await("pulled") { ids(1).size == 4 }
        // A publish leaves the pager on tab 0, so the hot tab is selected again before its rows
        // are read.
        selectTab(1)
        rv(1).scrollToPosition(1)
        assertEquals(top.radio, row<SpaceVideoPlayer>(1, 1, R.id.video).url)
    }

    @Test
    fun aPraiseAnsweredAfterItsRowScrolledAwayShowsWhenTheRowComesBack() {
        users("13800000001")
        startApp()
        publish()
        publish()
        // The server answers once the user has moved on to the next row.
        synchronized(TestHost.server) {
            row<LikeButton>(0, 0, R.id.img_dz).performClick()
            rv(0).scrollToPosition(1)
            row<View>(0, 1, R.id.video)
        }
        // The model changes while the row is not bound. The rebound row must then show the new
        // count and icon.
        await("praised") { tab(0).listInfoList[0].is_praise == 1 }
        rv(0).scrollToPosition(0)
        assertEquals("1", row<TextView>(0, 0, R.id.tv_dz_num).text)
        assertTrue(row<LikeButton>(0, 0, R.id.img_dz).isLiked)
    }

    @Test
    fun aFollowAnsweredAfterItsRowScrolledAwayShowsWhenTheRowComesBack() {
        users("13800000001", "13800000002")
        startApp()
        publish()
        publish()
        TestHost.login("13800000002")
        selectTab(1)
        await("hot feed") { ids(1).size == 2 }
        synchronized(TestHost.server) {
            row<View>(1, 0, R.id.check_gz).performClick()
            rv(1).scrollToPosition(1)
            row<View>(1, 1, R.id.video)
        }
        awaitToast("关注成功.")
        rv(1).scrollToPosition(0)
        // A followed author's row hides its follow control, keeping its space.
        assertEquals(View.INVISIBLE, row<View>(1, 0, R.id.check_gz).visibility)
    }

    @Test
    fun aCommentPageThatFailedToLoadIsAskedForAgain() {
        users("13800000001")
        startApp()
        val post = publish()
        val repository = KoinContextHandler.get().get<SpaceRepository>()
        // 22 comments posted directly as the logged-in user, more than the first page shows.
        runBlocking { repeat(22) { repository.commit(mapOf("circle_id" to post.id, "comment" to "c$it")) } }
        row<View>(0, 0, R.id.img_xx).performClick()
        TestHost.idle()
        val sheet = tab(0).childFragmentManager.findFragmentByTag("qone_comment") as DialogFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rv_comment)
        // The first page gives the adapter 21 items; the second page brings it to 22.
        await("first page") { list.adapter!!.itemCount == 21 }
        // The second page times out: the server does not answer in time.
        ShadowToast.reset()
        // The lock is held until any toast shows, so the request for the second page fails while
        // the list sits at its end.
        synchronized(TestHost.server) {
            list.scrollToPosition(20)
            TestHost.waitFor("the failed page", 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                TestHost.toast() != null
            }
        }
        // Scrolled up and down again, the list asks for that page again.
        list.scrollToPosition(0)
        TestHost.idle()
        list.scrollToPosition(10)
        TestHost.idle()
        list.scrollToPosition(20)
        // After the failed page, returning to row 20 must request it again and reach 22 items.
        await("second page") { list.adapter!!.itemCount == 22 }
    }

    @Test
    fun shareDialogFromAPostOpensAndCloses() {
        users("13800000001")
        startApp()
        publish()
        // The share dialog is the latest dialog; its dismiss view closes it.
        row<View>(0, 0, R.id.img_share).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_dismiss).performClick()
        assertFalse(dialog.isShowing)
    }
}
