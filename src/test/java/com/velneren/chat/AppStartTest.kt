package com.velneren.chat

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivivex.base.base.Preferences
import com.velneren.chat.base.MyApplication
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.home.HomeFragment
import com.velneren.chat.ui.mine.fragment.MineFragment
import com.velneren.chat.ui.space.SpaceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    private fun start(): MainAppActivity {
        assertTrue(TestHost.app is MyApplication)
        TestHost.launch(SplashActivity::class.java)
        return TestHost.next(MainAppActivity::class.java)
    }

    @Test
    fun startOpensMainScreenAndBottomNavigationSwitchesTheThreeTabs() {
        val main = start()
        val pager = main.findViewById<ViewPager2>(R.id.viewpager2)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val tabs = listOf(R.id.navigation_space to SpaceFragment::class.java, R.id.navigation_my to MineFragment::class.java,
            R.id.navigation_home to HomeFragment::class.java)
        tabs.forEachIndexed { i, (item, page) ->
            nav.selectedItemId = item
            TestHost.idle()
            val index = listOf(1, 2, 0)[i]
            assertEquals(index, pager.currentItem)
            val shown = main.supportFragmentManager.fragments.first { it.isResumed && it.javaClass == page }
            assertTrue(shown.requireView().isShown)
        }
    }

    @Test
    fun firstStartPermissionDialogAgreeIsRemembered() {
        val main = start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        TestHost.idle()
        assertFalse(dialog.isShowing)
        assertEquals("1", Preferences.decodeString("click_permission"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun firstStartPermissionDialogDisagreeClosesTheApp() {
        val main = start()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_no_agree).performClick()
        assertTrue(main.isFinishing)
    }
}
