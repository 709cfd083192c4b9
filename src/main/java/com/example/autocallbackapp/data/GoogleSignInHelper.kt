/*
 * Runs Sign in with Google through Credential Manager and turns each outcome into a
 * GoogleSignInResult rather than letting exceptions escape signIn. signIn builds a request with
 * one GetSignInWithGoogleOption and waits up to 45 seconds for a credential. It unpacks a Google
 * ID token into Success, and maps cancellation, missing accounts and other failures to Cancelled
 * or Error. signOut clears the stored credential state and ignores any failure.
 */
package com.example.autocallbackapp.data

import android.content.Context
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import kotlinx.coroutines.withTimeout

/**
 * Credential Manager + GetSignInWithGoogleOption를 사용한 Google Sign-In.
 */
object GoogleSignInHelper {

    private const val TAG = "GoogleSignInHelper"

    /**
     * Google 계정 선택 다이얼로그를 띄우고 서명된 idToken을 반환.
     * [activityContext]는 반드시 Activity Context여야 한다 (ApplicationContext 금지).
     * 전체 플로우에 45초 타임아웃 적용 — 초과 시 Error 반환.
     */
    suspend fun signIn(activityContext: Context): GoogleSignInResult {
        val clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
        // A blank ID returns Error before any Credential Manager call is made.
        if (clientId.isBlank()) {
            return GoogleSignInResult.Error("Google Client ID가 설정되지 않았습니다.")
        }

        val credentialManager = CredentialManager.create(activityContext)

        val signInOption = GetSignInWithGoogleOption.Builder(clientId)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()

        // The catch clauses go from narrowest to broadest: the cancellation and no-credential
        // subclasses must come before GetCredentialException or they could never be reached, and
        // Exception comes last.
        return try {
            // After 45,000 ms withTimeout cancels getCredential and throws
            // TimeoutCancellationException, an Exception, so the timeout lands in the last catch
            // and becomes Error.
            val result = withTimeout(45_000) {
                credentialManager.getCredential(activityContext, request)
            }
            // Both the class and the type string must match before createFrom reads the data
            // bundle; any other credential gets the unsupported-format Error.
            if (result.credential is CustomCredential &&
                result.credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                try {
                    val cred = GoogleIdTokenCredential.createFrom(result.credential.data)
                    GoogleSignInResult.Success(
                        idToken = cred.idToken,
                        email = cred.id,
                        displayName = cred.displayName
                    )
                } catch (e: GoogleIdTokenParsingException) {
                    Log.e(TAG, "GoogleIdTokenParsingException", e)
                    GoogleSignInResult.Error("Google 인증 토큰 분석에 실패했습니다.")
                }
            } else {
                GoogleSignInResult.Error("지원하지 않는 Google 자격 증명 형식입니다.")
            }
        } catch (e: GetCredentialCancellationException) {
            // A user dismissal maps to Cancelled, which carries no message.
            GoogleSignInResult.Cancelled
        } catch (e: NoCredentialException) {
            // 기기에 Google 계정 없음
            Log.w(TAG, "NoCredentialException: ${e.message}")
            GoogleSignInResult.Error("기기에 로그인된 Google 계정을 찾을 수 없습니다. 기기 설정에서 Google 계정을 먼저 추가해 주세요.")
        } catch (e: GoogleIdTokenParsingException) {
            Log.e(TAG, "GoogleIdTokenParsingException", e)
            GoogleSignInResult.Error("Google 인증 토큰 분석에 실패했습니다.")
        } catch (e: GetCredentialException) {
            // 그 외 GetCredentialException
            Log.e(TAG, "GetCredentialException: ${e.type} / ${e.message}", e)
            // The message comes from errorMessage if present, then from the exception message,
            // then from a fixed fallback.
            val msg = e.errorMessage ?: e.message ?: "알 수 없는 오류"
            GoogleSignInResult.Error("Google 로그인 실패: $msg")
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected Google Sign-In error", e)
            GoogleSignInResult.Error("Google 로그인 중 오류가 발생했습니다: ${e.message}")
        }
    }

    /**
     * Google 로그인 상태 초기화 (로그아웃).
     * 예외는 삼킨다.
     */
    suspend fun signOut(context: Context) {
        // runCatching swallows failures from creating the manager or clearing the state, so
        // signOut returns normally either way.
        runCatching {
            val credentialManager = CredentialManager.create(context)
            credentialManager.clearCredentialState(
                ClearCredentialStateRequest()
            )
        }
    }
}
