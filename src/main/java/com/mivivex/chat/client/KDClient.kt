/*
 * Process-wide singleton, created lazily on first access to instance, that holds lazily created
 * call and conference managers plus one single-thread executor for background tasks such as call
 * teardown.
 */
package com.mivivex.chat.client

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class KDClient {
    private var callManager: KDCallManager? = null
    private var conferenceManager: KDConferenceManager? = null

    var isVideo = false

    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Tasks run one at a time, in submission order, on the executor's single thread.
     */
    fun execute(runnable: Runnable) {
        executor.submit(runnable)
    }

    fun callManager(): KDCallManager {
        if (callManager == null) {
            callManager = KDCallManager()
        }
        return callManager!!
    }

    fun conferenceManager(): KDConferenceManager {
        if (conferenceManager == null) {
            conferenceManager = KDConferenceManager()
        }
        return conferenceManager!!
    }

    companion object {
        val instance by lazy { KDClient() }
    }
}
