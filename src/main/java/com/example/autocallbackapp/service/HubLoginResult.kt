/*
 * Holds a login outcome; token and message default to empty strings when not given.
 */
package com.example.autocallbackapp.service

data class HubLoginResult(
    val success: Boolean,
    val token: String = "",
    val message: String = ""
)
