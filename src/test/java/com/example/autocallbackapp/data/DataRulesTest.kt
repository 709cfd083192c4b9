package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.edit
import com.example.autocallbackapp.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the data layer: stored secrets, login and session result mapping, settings migration. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest : AppTest() {
    private val repo get() = AuthRepository(app)
    private fun settings() = runBlocking { SettingsRepository(app).settingsFlow.first() }
    private fun storedPassword() = runBlocking { app.authDataStore.data.first()[AuthRepository.KEY_PASSWORD] }

    @Test
    fun secureCryptoRoundTripLegacyAndEmpty() = runBlocking {
        val enc = SecureCrypto.encrypt("비밀 pass1234")
        assertTrue(SecureCrypto.isEncrypted(enc))
        assertNotEquals(enc, SecureCrypto.encrypt("비밀 pass1234"))
        assertEquals("비밀 pass1234", SecureCrypto.decrypt(enc))
        assertEquals("", SecureCrypto.decrypt(SecureCrypto.encrypt("")))
        assertFalse(SecureCrypto.isEncrypted("plain"))
        assertEquals("plain", SecureCrypto.decrypt("plain"))

        // A legacy plain-text password is read as is and rewritten encrypted.
        app.authDataStore.edit { it[AuthRepository.KEY_USERNAME] = "kim01"; it[AuthRepository.KEY_PASSWORD] = "oldpass1" }
        assertEquals("kim01" to "oldpass1", repo.getSavedCredentials())
        assertTrue(SecureCrypto.isEncrypted(storedPassword()!!))
        // Likewise a legacy plain hub token; a new one is stored encrypted.
        app.dataStore.edit { it[SettingsRepository.KEY_HUB_TOKEN] = "plain-token" }
        assertEquals("plain-token", settings().hubAuthToken)
        SettingsRepository(app).updateHubAuthToken("tok-2")
        assertEquals("tok-2", settings().hubAuthToken)
        assertTrue(SecureCrypto.isEncrypted(app.dataStore.data.first()[SettingsRepository.KEY_HUB_TOKEN]!!))
    }

    @Test
    fun loginResultMapping() = runBlocking {
        server.addAccount("kim01", "pass1234")
        assertTrue(repo.login("  ", "x") is AuthResult.Error)
        val wrong = repo.login("kim01", "nope")
        assertEquals(AuthResult.InvalidCredentials("아이디 또는 비밀번호가 올바르지 않습니다."), wrong)

        server.setRole("kim01", "admin")
        assertTrue(repo.login("kim01", "pass1234") is AuthResult.InvalidRole)
        server.setRole("kim01", "user")

        server.setActiveDevice("kim01", "other-phone")
        server.bindDevice = true
        assertTrue(repo.login("kim01", "pass1234") is AuthResult.DuplicateLogin)
        server.bindDevice = false

        assertEquals(AuthResult.Success("kim01", "user"), repo.login(" kim01 ", "pass1234"))
        assertEquals("kim01" to "pass1234", repo.getSavedCredentials())
        assertTrue(SecureCrypto.isEncrypted(storedPassword()!!))

        server.setStatus("kim01", "disabled")
        assertTrue(repo.login("kim01", "pass1234") is AuthResult.AccountDisabled)
    }

    @Test
    fun checkSessionMapping() = runBlocking {
        server.addAccount("kim01", "pass1234")
        assertTrue(repo.checkSession() is AuthResult.Error) // nothing stored: no call
        repo.login("kim01", "pass1234")
        assertTrue(repo.checkSession() is AuthResult.Success)

        server.setRole("kim01", "admin")
        assertTrue(repo.checkSession() is AuthResult.InvalidRole)
        assertFalse(repo.isUserLoggedIn())

        server.setRole("kim01", "user"); repo.login("kim01", "pass1234")
        server.setActiveDevice("kim01", "other-phone")
        assertTrue(repo.checkSession() is AuthResult.DuplicateLogin)
        assertFalse(repo.isUserLoggedIn())

        repo.login("kim01", "pass1234")
        server.setStatus("kim01", "suspended")
        assertTrue(repo.checkSession() is AuthResult.AccountDisabled)
        assertFalse(repo.isUserLoggedIn())
    }

    @Test
    fun settingsImageOrderLegacyKeysAndExcludedNumbers() = runBlocking {
        val s = SettingsRepository(app)
        app.dataStore.edit { it[SettingsRepository.KEY_IMAGES] = setOf("/a.jpg"); it[SettingsRepository.KEY_RECEIVE_ONLY_MODE] = true }
        assertEquals(listOf("/a.jpg"), settings().attachedImagePaths)
        assertFalse(settings().callbackEnabled)
        s.updateImages(listOf("/c.jpg", "/a.jpg", "/b.jpg"))
        assertEquals(listOf("/c.jpg", "/a.jpg", "/b.jpg"), settings().attachedImagePaths)
        s.updateImages(emptyList())
        assertEquals(emptyList<String>(), settings().attachedImagePaths)
        s.updateCallbackEnabled(true)
        assertTrue(settings().callbackEnabled)

        s.addExcludedNumber("1-2-3")
        s.addExcludedNumber("")
        assertEquals(emptySet<String>(), settings().excludedNumbers)
        s.addExcludedNumber("010-1234-5678")
        assertEquals(setOf("01012345678"), settings().excludedNumbers)
        s.removeExcludedNumber("010 1234 5678")
        assertEquals(emptySet<String>(), settings().excludedNumbers)
    }
}
