/*
 * An immutable value that pairs a room type with a call type; equality compares both strings.
 */
package com.mivivex.chat.data

data class RoomDescInfo(val roomType: String, val callType: String) {
}
