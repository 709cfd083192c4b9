package com.example.autocallbackapp

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.data.authDataStore
import com.example.autocallbackapp.data.dataStore
import com.example.autocallbackapp.service.ContactHubQueueWorker
import com.example.autocallbackapp.service.OtaUpdateManager
import com.example.autocallbackapp.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

/** Starts the stand-in servers, points the app's address settings at them and clears the stores. */
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        server = StubServer()
        ShadowServiceManager.setServiceAvailability("credential", false)
        // Robolectric keeps one class loader across tests: drop singletons bound to an old Application
        // (lifecycle's view model factory too, or later view models would use the first test's database).
        ContactHubQueueWorker.getInstance(app).stopPolling()
        for ((c, field) in listOf(ContactHubQueueWorker::class.java to "INSTANCE", OtaUpdateManager::class.java to "INSTANCE",
                ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")) {
            c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        runBlocking {
            app.authDataStore.edit { it.clear() }
            app.dataStore.edit {
                it.clear()
                it[SettingsRepository.KEY_HUB_URL] = server.baseUrl
                it[SettingsRepository.KEY_AUTH_URL] = server.baseUrl
            }
        }
    }

    /**
     * DataStore runs an edit's transform on the caller's dispatcher: one the app started on the
     * main looper must finish before Robolectric drops the looper's queue, or the shared store hangs.
     */
    @After
    fun stopStandIns() {
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        server.close()
    }

    /** An account on the stand-in, signed in through the app's own repository, past consent and onboarding. */
    fun signIn(user: String = "kim01", password: String = "pass1234"): Unit = runBlocking {
        server.addAccount(user, password)
        val repo = AuthRepository(app)
        repo.login(user, password)
        repo.setConsentCompleted(true)
        repo.setOnboardingCompleted(true)
        SettingsRepository(app).updateHubAuthToken(server.tokenFor(user))
    }
}
