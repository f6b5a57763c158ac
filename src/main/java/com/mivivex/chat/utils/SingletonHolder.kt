/*
 * A generic double-checked lazy holder that builds one instance from two arguments using the
 * creator.
 */
package com.mivivex.chat.utils

open class SingletonHolder<out T, in A, in B>(private val creator: (A, B) -> T) {

    /**
     * Volatile so the unlocked read sees an instance fully published by another thread.
     */
    @Volatile
    private var instance: T? = null

    fun getInstance(a: A, b: B): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Arguments passed after the first creation are ignored, and the stored instance is
        // returned.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator(a, b)
                instance = created
                created
            }
        }
    }
}
