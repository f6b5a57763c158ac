/*
 * Top-level properties that hold the shared call SEP client and the call and conference connection
 * singletons; they are read once when this file's properties initialize, so every reader gets the
 * same stored references.
 */
package com.mivivex.chat.kt

import com.aldavia.HbsCallSepClient
import com.mivivex.chat.client.KDCallConnection
import com.mivivex.chat.client.KDConferenceConnection
import com.mivivex.chat.client.KDSepClientManager

val hbsCallSepClient =
    KDSepClientManager.instance.hbsCallSepClient()

val callConnection = KDCallConnection.instance

val conferenceConnection = KDConferenceConnection.instance
