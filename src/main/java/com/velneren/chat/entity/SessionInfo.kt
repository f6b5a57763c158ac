/*
 * Wraps one room id, so equality and hashing depend on that id alone.
 */
package com.velneren.chat.entity

data class SessionInfo(val room_id: Int)
