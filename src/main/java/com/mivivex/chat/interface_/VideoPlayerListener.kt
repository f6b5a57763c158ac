/*
 * A callback that reports the width and height once the first video frame arrives.
 */
package com.mivivex.chat.interface_

interface VideoPlayerListener {
    fun onFirstFrame(width: Int, height: Int)
}
