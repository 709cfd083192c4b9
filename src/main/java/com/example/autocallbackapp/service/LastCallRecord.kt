/*
 * Records one call's number, type, date and duration, with durationSec defaulting to zero.
 */
package com.example.autocallbackapp.service

data class LastCallRecord(
    val number: String,
    val type: Int,
    val date: Long,
    val durationSec: Long = 0
)
