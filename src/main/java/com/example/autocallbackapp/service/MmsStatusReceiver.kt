/*
 * Handles the sent-result broadcast that sendSingleMms attaches to each MMS, but only to remove
 * the PDU file named in its pduPath extra; the result code itself is never read.
 */
package com.example.autocallbackapp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.io.File

/**
 * PendingIntent로 넘어온 MMS 발송 결과 브로드캐스트를 처리하고,
 * 발송에 사용한 임시 PDU 캐시 파일(.pdu)을 mms 캐시 폴더 안에 있는지 확인한 뒤 삭제합니다.
 */
class MmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == "com.example.autocallbackapp.MMS_SENT") {
            val pduPath = intent.getStringExtra("pduPath")
            if (!pduPath.isNullOrBlank()) {
                try {
                    val mmsDir = File(context.cacheDir, "mms").canonicalFile
                    val file = File(pduPath).canonicalFile
                    // 요청된 파일이 오직 mms 캐시 폴더 내부에 위치하며, 일반 파일인 경우에만 삭제 진행
                    if (file.path.startsWith(mmsDir.path + File.separator) && file.isFile) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }
}
