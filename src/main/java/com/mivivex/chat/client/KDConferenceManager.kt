/*
 * Forwards conference calls to conferenceConnection. The two setLocalTextureView overloads pick
 * the role: the owner creates a room from a description and invitees, and the member joins an
 * existing roomId. Both overloads are synchronized on this manager.
 */
package com.mivivex.chat.client

import com.aldavia.RtmpPlayerSdk
import com.mivivex.chat.Constant
import com.mivivex.chat.kt.conferenceConnection
import com.mivivex.chat.view.KDGroupVideoTextureView
import java.util.ArrayList

class KDConferenceManager {

    @Synchronized
    fun setLocalTextureView(localTextureView: KDGroupVideoTextureView, roomDesc: String, member: ArrayList<String>?) {
        conferenceConnection.initConference(localTextureView, Constant.CONFERENCE_OWNER, -1, roomDesc,member)
    }

    @Synchronized
    fun setLocalTextureView(localTextureView: KDGroupVideoTextureView, roomId: Int) {
        conferenceConnection.initConference(localTextureView, Constant.CONFERENCE_MEMBER, roomId)
    }


    fun subscribe(peerId: String?, textureView: KDGroupVideoTextureView, listener: RtmpPlayerSdk.RtmpPlayerSdkEventListener) {
        conferenceConnection.subscribe(peerId, textureView, listener)
    }

    fun unsubscribe(peerId: String?) {
        conferenceConnection.unsubscribe(peerId)
    }

    /**
     * Returns at once; teardown runs later on KDClient's executor.
     */
    fun release() {
        endConference()
    }

    private fun endConference() {
        KDClient.instance.execute(Runnable {
            conferenceConnection.release()
        })
    }

    /**
     * A null listener is dropped without touching the connection.
     */
    fun addConferenceListener(listener: KDConferenceConnection.ConferenceClientListener?) {
        listener?.let { conferenceConnection.addConferenceClientListener(listener) }
    }

}
