/*
 * One row of the call history: the number, when, the outcome ("SUCCESS"/"FAILED"/"SKIPPED"), the
 * message kind ("SMS"/"MMS"/"NONE"), the matched rule and a reason or result text.
 */
package com.example.autocallbackapp.data

data class CallLogEntity(
    val id: Long = 0,
    val phoneNumber: String,
    val timestamp: Long,
    val status: String,
    val messageType: String = "NONE",
    val matchedRule: String = "NONE",
    val reason: String = ""
)
