package com.mivivex.chat.connection

/**
 * Bandwidth sampler singleton. Nothing in the app starts sampling (only ChatGroupActivity calls
 * stopSampling, when a conference ends), so there is never a running sample to stop.
 */
class DeviceBandwidthSampler private constructor() {
    companion object {
        private val instance = DeviceBandwidthSampler()

        fun getInstance(): DeviceBandwidthSampler = instance
    }

    fun stopSampling() {}
}
