/*
 * Plays PCM on its own thread from an unbounded blocking queue: the constructor and setAudioBuf
 * append buffers from any thread, and run creates a streaming AudioTrack sized to the platform
 * minimum and writes each buffer as it is taken. On the way out, the track is stopped and
 * released.
 */
package com.mivivex.chat.client

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.mivivex.chat.Constant
import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays one peer's PCM (16-bit, Constant.sampleRate, Constant.channelCount channels) through an
 * AudioTrack. Each buffer handed over is played once, in order; interrupt() ends playback.
 */
class AudioTrackThread(audioBuf: ByteArray) : Thread() {
    private val buffers = LinkedBlockingQueue<ByteArray>()

    init {
        buffers.offer(audioBuf)
    }

    fun setAudioBuf(audioBuf: ByteArray) {
        buffers.offer(audioBuf)
    }

    override fun run() {
        val channelConfig =
            if (Constant.channelCount == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minSize = AudioTrack.getMinBufferSize(Constant.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC, Constant.sampleRate, channelConfig,
            AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM
        )
        track.play()
        try {
            while (!isInterrupted) {
                // An interrupt while the thread is blocked here throws InterruptedException, while
                // one that arrives during a write is caught by the loop check.
                val buf = buffers.take()
                track.write(buf, 0, buf.size)
            }
        } catch (e: InterruptedException) {
        }
        track.stop()
        track.release()
    }
}
