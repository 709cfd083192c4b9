/*
 * The README's start command: starts the stand-in servers (stubs/), points the app's auth and hub
 * address settings at them, launches MainActivity under Robolectric the way a user starts the app,
 * prints the texts on screen and, where Robolectric's native graphics load, writes a screenshot.
 * Run with run/start.sh (not part of the test suite).
 */
package com.example.autocallbackapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.data.dataStore
import com.example.autocallbackapp.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer().use { server ->
            // Robolectric's own credential service never answers: let androidx.credentials fall back
            // to the manifest's provider, the Google stand-in.
            ShadowServiceManager.setServiceAvailability("credential", false)
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            runBlocking {
                app.dataStore.edit {
                    it[SettingsRepository.KEY_HUB_URL] = server.baseUrl
                    it[SettingsRepository.KEY_AUTH_URL] = server.baseUrl
                }
            }
            println("Stand-in servers (auth + hub) at ${server.baseUrl}")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            compose.waitForIdle()
            Thread.sleep(1500)
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }
            println("=== Visible texts ===")
            texts.filter { it.isNotBlank() }.forEach { println(it) }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
