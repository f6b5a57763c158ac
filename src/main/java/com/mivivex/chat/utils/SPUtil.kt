package com.mivivex.chat.utils

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in SharedPreferences under key. The value is Java-serialized and stored as a
 * Base64 string, so it must be Serializable; default is returned while nothing is stored.
 */
class SPUtil<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    private val prefs = context.getSharedPreferences("sp_util", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val stored = prefs.getString(key, null) ?: return default
        return ObjectInputStream(ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT))).use {
            it.readObject() as T
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply()
    }
}
