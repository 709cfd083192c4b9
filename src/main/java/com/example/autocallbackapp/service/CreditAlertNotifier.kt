package com.example.autocallbackapp.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Low-credit notice (3 left, 1 left, exhausted); FilterValidator checks lowCreditAlertEnabled. */
object CreditAlertNotifier {
    private const val CHANNEL_ID = "credit_alert_channel"
    private const val NOTIFICATION_ID = 2001

    fun notifyIfLow(context: Context, credits: Int, exhausted: Boolean) {
        val text = when {
            exhausted || credits <= 0 -> "무료 크레딧이 모두 소진되어 자동 문자가 발송되지 않습니다. 앱에서 광고 시청 후 충전하세요."
            credits == 3 || credits == 1 -> "무료 크레딧이 ${credits}건 남았습니다. 앱에서 광고 시청 후 충전할 수 있어요."
            else -> return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "크레딧 알림", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("크레딧 알림")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
