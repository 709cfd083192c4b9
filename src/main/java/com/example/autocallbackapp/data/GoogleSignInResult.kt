/*
 * Holds the three outcomes of signIn: Success carries the ID token and profile fields, Cancelled
 * marks a user dismissal, and Error carries a display message.
 */
package com.example.autocallbackapp.data

/** Google Sign-In 결과. */
sealed interface GoogleSignInResult {
    /**
     * @param idToken Google 서명 토큰
     * @param email 사용자 이메일
     * @param displayName 표시 이름
     */
    data class Success(
        val idToken: String,
        val email: String,
        val displayName: String?
    ) : GoogleSignInResult

    data object Cancelled : GoogleSignInResult
    data class Error(val message: String) : GoogleSignInResult
}
