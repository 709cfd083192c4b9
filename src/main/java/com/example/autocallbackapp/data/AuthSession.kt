/*
 * Holds authentication and setup state as one immutable value; the defaults describe a logged-out
 * session with empty username and device id.
 */
package com.example.autocallbackapp.data

/**
 * As a data class, changes are made with copy, and equality compares every field.
 */
data class AuthSession(
    val serverUrl: String = "https://server.example/api/nas-auth",
    val username: String = "",
    val isLoggedIn: Boolean = false,
    val savedDeviceId: String = "",
    // Whether the consent step has been completed. Defaults to true.
    val consentCompleted: Boolean = true,
    // Whether permission onboarding has been completed. Defaults to true.
    val onboardingCompleted: Boolean = true
)
