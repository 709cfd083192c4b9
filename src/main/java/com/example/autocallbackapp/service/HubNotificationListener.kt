/*
 * Forwards notifications of the apps chosen in settings (notiTargetPackages) to the hub as inbound
 * messages (category "알림수신"), using the hub address and token from settings. Needs the user's
 * notification-access grant; declared in the manifest with BIND_NOTIFICATION_LISTENER_SERVICE.
 */
package com.example.autocallbackapp.service

import android.app.Notification
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.SettingsRepository
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HubNotificationListener : NotificationListenerService() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val hubClient = ContactHubClient()

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val posted = sbn ?: return
        val extras = posted.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        if (text.isBlank()) return
        scope.launch {
            val settings = SettingsRepository(applicationContext).settingsFlow.first()
            if (posted.packageName !in settings.notiTargetPackages || settings.hubAuthToken.isBlank()) return@launch
            hubClient.uploadInboundMessage(
                baseUrl = settings.hubServerUrl,
                token = settings.hubAuthToken,
                senderPhone = posted.packageName,
                senderName = title,
                body = text,
                deviceId = AuthRepository(applicationContext).deviceId,
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                receivedAtIso = Instant.ofEpochMilli(posted.postTime).toString()
            )
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
