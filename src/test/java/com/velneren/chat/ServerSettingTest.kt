/*
 * Checks, under Robolectric with a TestHost started before and stopped after each test, that a
 * register and login store the server's token in UserManager. It then checks that a HomeRepository
 * search taken from the Koin container comes back as a Success.
 */
package com.velneren.chat

import com.mivivex.login.UserManager
import com.velneren.chat.ui.home.HomeRepository
import kotlinx.coroutines.runBlocking
import org.koin.core.context.KoinContextHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.win.lib_net.model.NetResult

@RunWith(RobolectricTestRunner::class)
class ServerSettingTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    @Test
    fun registerThenLoginGivesTheServersTokenToTheNextApiCall() {
        TestHost.register("13800000001")
        val login = TestHost.login("13800000001")
        // The !! makes the test fail with an exception, not an assertion, when the login reply
        // carries no token.
        assertTrue(login.token!!.isNotEmpty())
        assertEquals(login.token, UserManager.getToken())
        // The next call is accepted only with the token this server issued.
        val result = runBlocking { KoinContextHandler.get().get<HomeRepository>().searchUser("13800000001") }
        // result.toString() is the failure message, so a reply that is not a Success shows its
        // content in the report.
        assertTrue(result.toString(), result is NetResult.Success<*>)
    }
}
