package com.mivivex.base.base

import com.tencent.mmkv.MMKV

/**
 * App-wide string settings in the default MMKV store, so MMKV.initialize must already have run.
 */
object Preferences {
    fun decodeString(key: String): String? = MMKV.defaultMMKV().decodeString(key)

    fun encode(key: String, value: String) {
        MMKV.defaultMMKV().encode(key, value)
    }
}
