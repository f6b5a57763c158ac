/*
 * Keeps one AudioTrackThread per peerId in a lazily created map, reached through one shared
 * instance. The first initAudioTrack call for a peer starts its thread, and later calls only pass
 * it a new buffer. The stop methods interrupt threads and remove them from the map.
 */
package com.mivivex.chat.client

class AudioTrackHelper {

    private var hashMap: HashMap<String, AudioTrackThread>? = null

    companion object {
        val instance: AudioTrackHelper by lazy {
            AudioTrackHelper()

        }
    }

    /**
     * 为每个 peerId 启动或更新一个音频播放线程
     */
    fun initAudioTrack(samRate: Int, channels: Int, audioBuf: ByteArray, peerId: String) {
        if (hashMap == null) {
            hashMap = HashMap()
        }
        if (!hashMap!!.containsKey(peerId)) {
            val mThread = AudioTrackThread(audioBuf)
            mThread.start()
            hashMap!![peerId] = mThread
        } else {
            //更新参数
            hashMap!![peerId]!!.setAudioBuf(audioBuf)
        }
    }

    fun stopTrackThread(peerId: String) {
        if (hashMap == null) return
        if (hashMap!!.containsKey(peerId)) {
            hashMap!![peerId]!!.interrupt()
            hashMap!!.remove(peerId)
        }
    }

    fun stopAllAudioThread() {
        if (hashMap != null) {
            if (hashMap!!.size > 0) {
                for (value in hashMap!!.values) {
                    value.interrupt()
                }
                hashMap!!.clear()
                // After the reset to null, the next initAudioTrack call builds a fresh map.
                hashMap = null
            }
        }
    }

}
