/*
 * Wraps a single integer code, so two instances are equal exactly when their codes match.
 */
package com.velneren.chat.entity

data class EventBusData(val code: Int)
