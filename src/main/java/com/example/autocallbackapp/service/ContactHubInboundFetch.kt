/*
 * Queries the hub's inbound message list with optional filters and returns a HubInboundResponse,
 * reporting failures through it instead of throwing. Filters become query parameters on the
 * inbound endpoint, and the reply's items and devices arrays are parsed leniently into lists.
 * Totals fall back to counts from the parsed messages. Failures set errorMessage and use httpCode 401
 * for a missing token, 0 for a bad address or a thrown exception, and the HTTP code otherwise.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

import org.json.JSONObject

internal suspend fun ContactHubClient.fetchInboundMessagesRequest(
    token: String,
    baseUrl: String,
    query: String,
    lineId: String,
    unreadOnly: Boolean,
    date: String
): HubInboundResponse = withContext(Dispatchers.IO) {
    // A blank token returns a synthetic 401 at once, so no request is sent.
    if (token.isBlank()) {
        return@withContext HubInboundResponse(
            success = false,
            httpCode = 401,
            errorMessage = "허브 인증 토큰이 없습니다."
        )
    }

    val normalizedBase = normalizeBaseUrl(baseUrl)
    // toHttpUrlOrNull yields null when the normalized base plus path is not a valid http or https
    // URL, which is reported as httpCode 0.
    val urlBuilder = "$normalizedBase/api/inbound".toHttpUrlOrNull()?.newBuilder()
        ?: return@withContext HubInboundResponse(
            success = false,
            httpCode = 0,
            errorMessage = "올바르지 않은 허브 서버 주소입니다."
        )

    if (query.isNotBlank()) urlBuilder.addQueryParameter("q", query.trim())
    // "ALL" means no line filter, so the parameter is left out; unlike q and date, lineId is sent
    // untrimmed.
    if (lineId.isNotBlank() && lineId != "ALL") urlBuilder.addQueryParameter("lineId", lineId)
    if (unreadOnly) urlBuilder.addQueryParameter("unreadOnly", "true")
    if (date.isNotBlank()) urlBuilder.addQueryParameter("date", date.trim())

    try {
        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The server's message field is preferred, and a non-JSON body or a blank message
            // falls back to a text that includes the HTTP code.
            if (!response.isSuccessful) {
                val msg = runCatching { JSONObject(body).optString("message") }.getOrNull()?.ifBlank { null }
                    ?: "수신 문자 조회 실패 (HTTP ${response.code})"
                return@use HubInboundResponse(false, response.code, errorMessage = msg)
            }

            // Unlike the error path, a malformed body on a 2xx reply throws here and is caught
            // below as httpCode 0.
            val json = JSONObject(body)
            val itemsArr = json.optJSONArray("items")
            val messages = mutableListOf<HubInboundMessage>()
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    // Entries that are not objects, or that lack a non-blank id, are skipped
                    // silently.
                    val obj = itemsArr.optJSONObject(i) ?: continue
                    val id = obj.optString("id", "")
                    if (id.isBlank()) continue
                    messages.add(
                        HubInboundMessage(
                            id = id,
                            lineId = obj.optString("lineId", "unassigned"),
                            lineName = obj.optString("lineName", "미지정 단말"),
                            deviceId = obj.optString("deviceId", ""),
                            deviceModel = obj.optString("deviceModel", obj.optString("lineName", "미지정 단말")),
                            linePhone = obj.optString("linePhone", ""),
                            senderPhone = obj.optString("senderPhone", ""),
                            senderName = obj.optString("senderName", "고객"),
                            body = obj.optString("body", ""),
                            receivedAt = obj.optString("receivedAt", ""),
                            receivedDate = obj.optString("receivedDate", ""),
                            isRead = obj.optBoolean("isRead", false),
                            category = obj.optString("category", "일반문의"),
                            note = obj.optString("note", "")
                        )
                    )
                }
            }

            val devicesArr = json.optJSONArray("devices")
            val devices = mutableListOf<HubDeviceOption>()
            if (devicesArr != null) {
                for (i in 0 until devicesArr.length()) {
                    val obj = devicesArr.optJSONObject(i) ?: continue
                    val id = obj.optString("id", "")
                    if (id.isBlank()) continue
                    devices.add(
                        HubDeviceOption(
                            id = id,
                            deviceId = obj.optString("deviceId", ""),
                            name = obj.optString("name", id),
                            deviceModel = obj.optString("deviceModel", obj.optString("name", id)),
                            phone = obj.optString("phone", ""),
                            online = obj.optBoolean("online", false),
                            messageCount = obj.optInt("messageCount", 0)
                        )
                    )
                }
            }

            // If the server omits the totals, they come from the parsed list: 3 kept messages with
            // 1 read give totalCount 3 and unreadCount 2.
            HubInboundResponse(
                success = true,
                httpCode = response.code,
                items = messages,
                devices = devices,
                totalCount = json.optInt("totalCount", messages.size),
                unreadCount = json.optInt("unreadCount", messages.count { !it.isRead })
            )
        }
    } catch (e: Exception) {
        // The exception's localized message is included when it has one, otherwise a generic
        // network text.
        HubInboundResponse(
            success = false,
            httpCode = 0,
            errorMessage = "수신 문자 조회 오류: ${e.localizedMessage ?: "네트워크 오류"}"
        )
    }
}
