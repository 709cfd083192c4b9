/*
 * Opens a long-lived server-sent-events stream of inbound notifications and passes each event name
 * to onEvent. The call blocks an IO thread until the server closes the stream or a read throws.
 * Exceptions are not caught here, so they reach the caller.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun ContactHubClient.listenInboundSseRequest(
    token: String,
    baseUrl: String,
    onConnected: () -> Unit,
    onEvent: (String) -> Unit
): Unit = withContext(Dispatchers.IO) {
    // A blank token or a non-2xx status returns without invoking either callback.
    if (token.isBlank()) return@withContext
    val base = normalizeBaseUrl(baseUrl)
    val request = Request.Builder()
        .url("$base/api/inbound/stream")
        .header("Authorization", "Bearer $token")
        .header("Accept", "text/event-stream")
        .get()
        .build()
    sseClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return@withContext
        // onConnected fires once per call, only after a 2xx status, and before the body is read.
        onConnected()
        val source = response.body?.byteStream()?.bufferedReader(Charsets.UTF_8) ?: return@withContext
        var line: String?
        while (source.readLine().also { line = it } != null) {
            val l = line ?: continue
            // Forward SSE event names, skipping the initial "connected" handshake
            if (l.startsWith("event:")) {
                val event = l.removePrefix("event:").trim()
                if (event.isNotBlank() && event != "connected") {
                    onEvent(event)
                }
            }
        }
    }
}
