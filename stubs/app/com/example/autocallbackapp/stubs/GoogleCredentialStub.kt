/*
 * Stand-in for Google's credential service (Sign in with Google). androidx.credentials finds it the
 * way it finds any pre-Android-14 provider: the manifest's <service> entry carrying the meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names this class. It shows no account picker and
 * hands back a GoogleIdTokenCredential for the device's Google account (accountEmail), whose ID
 * token is JWT-shaped (iss/sub/email/name/exp) and HMAC-signed with a key shared with the auth
 * stand-in (stubs/server StubServer), which accepts it at /api/auth/google.
 */
package com.example.autocallbackapp.stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class GoogleCredentialStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** The manifest entry's service; it is never started, it only carries the meta-data. */
    class Holder : Service() {
        override fun onBind(intent: Intent?) = null
    }

    companion object {
        /** The device's Google account; null = no Google account on the device. */
        @Volatile var accountEmail: String? = "tester@gmail.com"
        @Volatile var accountName: String = "Tester"
        /** true = the user dismisses the account sheet. */
        @Volatile var userCancels = false
        private const val KEY = "stub-google-signing-key"

        fun idToken(email: String, name: String, audience: String): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val now = System.currentTimeMillis() / 1000
            val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", "g-" + email.hashCode().toUInt()).put("email", email).put("email_verified", true)
                .put("name", name).put("iat", now).put("exp", now + 3600)
            val body = enc.encodeToString(claims.toString().toByteArray())
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256")) }
            return "$head.$body." + enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val audience = (option as? GetSignInWithGoogleOption)?.serverClientId ?: (option as? GetGoogleIdOption)?.serverClientId ?: ""
        val email = accountEmail
        executor.execute {
            when {
                option == null || email == null -> callback.onError(NoCredentialException("No Google account on this device"))
                userCancels -> callback.onError(GetCredentialCancellationException("The user dismissed the sheet"))
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email)
                    .setDisplayName(accountName).setIdToken(idToken(email, accountName, audience)).build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered by this stand-in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }
}
