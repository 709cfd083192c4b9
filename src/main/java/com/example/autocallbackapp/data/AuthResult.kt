/*
 * Defines the closed set of outcomes an authentication call can report, so callers can handle
 * every case exhaustively in a when expression.
 */
package com.example.autocallbackapp.data

sealed class AuthResult {
    data class Success(val username: String, val role: String) : AuthResult()
    /**
     * Carries the session token and credit count; consentRequired defaults to false and isNewUser
     * to true.
     */
    data class RegisterSuccess(val username: String, val role: String, val token: String, val credits: Int, val consentRequired: Boolean = false, val isNewUser: Boolean = true) : AuthResult()
    data class AccountDisabled(val message: String = "사용할 수 없는 아이디 입니다.") : AuthResult()
    data class DuplicateLogin(val message: String = "중복 사용입니다.") : AuthResult()
    data class InvalidCredentials(val message: String = "아이디 또는 비밀번호가 올바르지 않습니다.") : AuthResult()
    data class InvalidRole(val message: String = "user 레벨 계정만 사용할 수 있습니다.") : AuthResult()
    data class Error(val message: String) : AuthResult()
}
