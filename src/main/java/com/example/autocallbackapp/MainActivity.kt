/*
 * The app's start: draws MainNavigation in the app theme, asks for the runtime permissions the
 * callback, SMS and notification jobs use, starts the call monitor service, and hands each resume
 * to the update manager so an install waiting for the unknown-sources permission goes on.
 */
package com.example.autocallbackapp

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.autocallbackapp.service.CallMonitorService
import com.example.autocallbackapp.service.OtaUpdateManager
import com.example.autocallbackapp.ui.theme.AutoCallbackAppTheme

class MainActivity : ComponentActivity() {

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startCallMonitor() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AutoCallbackAppTheme { MainNavigation() } }

        val permissions = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionLauncher.launch(permissions.toTypedArray())
        startCallMonitor()
    }

    override fun onResume() {
        super.onResume()
        OtaUpdateManager.getInstance(this).onHostResumed()
    }

    private fun startCallMonitor() {
        ContextCompat.startForegroundService(this, Intent(this, CallMonitorService::class.java))
    }
}
