package com.example.autocallbackapp.service

import android.content.Intent
import android.provider.Settings
import com.example.autocallbackapp.AppTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest : AppTest() {
    private val ota get() = OtaUpdateManager.getInstance(app)
    /** This build's own resource APK (package com.example.autocallbackapp), as the update. */
    private val apk by lazy {
        val props = Properties().apply { OtaUpdateTest::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { load(it) } }
        File(props.getProperty("android_resource_apk")).readBytes()
    }
    private fun apks() = app.cacheDir.listFiles { f -> f.name.endsWith(".apk") }!!.size

    @Test
    fun newerVersionIsOfferedCheckedAndHandedToTheInstaller(): Unit = runBlocking {
        canText()
        server.publishApp(17, "2.2.0", apk)
        ota.checkForUpdate(server.baseUrl)
        ota.uiState.value.let { assertTrue(it.isModalOpen && it.isUpdateAvailable); assertEquals("2.2.0", it.info!!.versionName) }
        ota.downloadAndInstall(server.baseUrl)
        assertNull(ota.uiState.value.errorMessage)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ota.onHostResumed()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("com.example.autocallbackapp.fileprovider", install.data!!.authority)
    }

    @Test
    fun tamperedApkAndForeignHostAreRefused(): Unit = runBlocking {
        server.publishApp(17, "2.2.0", apk)
        ota.checkForUpdate(server.baseUrl)
        server.publishApp(17, "2.2.0", apk + 1)
        ota.downloadAndInstall(server.baseUrl)
        assertEquals("APK 무결성 검증(SHA-256) 실패로 설치를 중단했습니다.", ota.uiState.value.errorMessage)
        assertEquals(0, apks())
        // a version reply whose APK lives on another host
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { ex ->
            val body = """{"versionCode":18,"versionName":"2.3.0","apkUrl":"https://evil.example/app.apk","apkSha256":"00"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        other.start()
        try {
            val base = "https://127.0.0.1:${other.address.port}"
            ota.checkForUpdate("http://127.0.0.1:${other.address.port}")
            assertEquals("https://evil.example/app.apk", ota.uiState.value.info!!.apkUrl)
            ota.downloadAndInstall(base)
            assertEquals("신뢰할 수 없는 업데이트 URL입니다. (허용 호스트 불일치)", ota.uiState.value.errorMessage)
        } finally { other.stop(0) }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
