/*
 * Wraps the app's HTTP calls to a hub server. It covers login, device heartbeat and disconnect,
 * inbound message upload and queries, scheduled sends, credits, templates, AI text refinement, a
 * live SSE stream and store purchase verification. Every public method is a suspend function that
 * switches to Dispatchers.IO. Each one either builds its request here or calls a top-level helper
 * extension that uses the shared client. The token returned by login is what later calls send as a Bearer
 * header. Requests built in this class catch their own exceptions and report failure as false or a
 * failed result rather than throwing.
 */
package com.example.autocallbackapp.service

import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ContactHubClient {

    /**
     * JSON content type for the request bodies built in this class (login, heartbeat, disconnect).
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Client for every non-streaming call. A server that accepts the connection but stalls is cut
     * off after 15 seconds of read inactivity, and the resulting exception becomes a failure value
     * in the methods here.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /** SSE 수신용 — readTimeout 0 */
    internal val sseClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Strips surrounding whitespace and every trailing slash, so a base ending in "//" still
     * yields "$base/api/..." with exactly one slash before the path.
     */
    internal fun normalizeBaseUrl(rawUrl: String): String {
        return rawUrl.trim().trimEnd('/')
    }

    /**
     * Returns a result with a token only when three things hold: the HTTP status is 2xx, the body
     * parses as JSON with success true, and the token is non-blank.
     */
    suspend fun login(baseUrl: String, username: String, password: String, deviceId: String, deviceName: String): HubLoginResult =
        withContext(Dispatchers.IO) {
            val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
            // Checked after normalization, so a base URL that is only spaces and slashes counts as
            // blank. This branch returns without any network call.
            if (normalizedBaseUrl.isBlank() || username.isBlank() || password.isBlank()) {
                return@withContext HubLoginResult(
                    success = false,
                    message = "서버 주소, 아이디, 비밀번호를 모두 입력하세요."
                )
            }
            return@withContext try {
                val payload = JSONObject().apply {
                    // Only the username is trimmed. The password is sent exactly as typed, so
                    // leading or trailing spaces in it are significant.
                    put("username", username.trim())
                    put("password", password)
                    put("deviceId", deviceId)
                    put("deviceName", deviceName)
                }
                val request = Request.Builder()
                    .url("$normalizedBaseUrl/api/auth/login")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A non-JSON body, such as an HTML error page, gives null instead of throwing,
                    // which sends the call to the failure branch with the HTTP status in the
                    // message.
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    val success = response.isSuccessful && json?.optBoolean("success", false) == true
                    val token = json?.optString("token", "").orEmpty()
                    val message = json?.optString("message", "").orEmpty()
                    // A 2xx reply that says success but carries an empty token is still treated as
                    // a failed login.
                    if (success && token.isNotBlank()) {
                        HubLoginResult(
                            success = true,
                            token = token,
                            message = message.ifBlank { "허브 로그인 성공" }
                        )
                    } else {
                        // The server's message is preferred. Without one, a 401 reply yields a
                        // message ending in "(HTTP 401)".
                        HubLoginResult(
                            success = false,
                            message = message.ifBlank { "허브 로그인 실패 (HTTP ${response.code})" }
                        )
                    }
                }
            } catch (e: Exception) {
                // Catches network errors and also the IllegalArgumentException OkHttp throws for a
                // malformed URL, turning either into a failed result that carries the exception
                // text.
                HubLoginResult(
                    success = false,
                    message = "허브 서버 연결 실패: ${e.localizedMessage ?: "네트워크 오류"}"
                )
            }
        }

    /**
     * Reports liveness of this device. The result depends only on a 2xx status and the response
     * body is ignored.
     */
    suspend fun sendHeartbeat(baseUrl: String, token: String, deviceId: String, deviceName: String): Boolean =
        withContext(Dispatchers.IO) {
            val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
            // Without a token the call is skipped and false is returned, the same as a failed
            // request.
            if (normalizedBaseUrl.isBlank() || token.isBlank()) return@withContext false
            return@withContext try {
                val payload = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("deviceName", deviceName)
                    put("provider", "android-gateway")
                }
                val request = Request.Builder()
                    .url("$normalizedBaseUrl/api/devices/heartbeat")
                    .addHeader("Authorization", "Bearer $token")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()
                // use closes the response, and with it the connection, on every path.
                client.newCall(request).execute().use { response -> response.isSuccessful }
            } catch (_: Exception) {
                false
            }
        }

    /** 서버에 기기 연결 해제를 알린다. 성공 시 true 반환. */
    suspend fun disconnectDevice(baseUrl: String, token: String, deviceId: String): Boolean =
        withContext(Dispatchers.IO) {
            // Same blank checks and true-only-on-2xx rule as sendHeartbeat, with only the device
            // id in the body.
            val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
            if (normalizedBaseUrl.isBlank() || token.isBlank()) return@withContext false
            return@withContext try {
                val payload = JSONObject().apply {
                    put("deviceId", deviceId)
                }
                val request = Request.Builder()
                    .url("$normalizedBaseUrl/api/devices/disconnect")
                    .addHeader("Authorization", "Bearer $token")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().use { response -> response.isSuccessful }
            } catch (_: Exception) {
                false
            }
        }

    suspend fun uploadInboundMessage(
        baseUrl: String,
        token: String,
        senderPhone: String,
        senderName: String = "",
        body: String,
        deviceId: String,
        deviceName: String,
        receivedAtIso: String,
        category: String = "알림수신"
    ): Pair<Boolean, Int> =
        withContext(Dispatchers.IO) {
            // Named arguments, because the helper's parameter order differs from this signature.
            return@withContext uploadInboundMessageRequest(
                token = token, baseUrl = baseUrl, senderPhone = senderPhone, senderName = senderName, body = body,
                deviceId = deviceId, deviceName = deviceName, category = category, receivedAtIso = receivedAtIso
            )
        }

    /**
     * 대기 중인 예약 발송 메시지 조회.
     */
    suspend fun fetchPendingSchedules(baseUrl: String, token: String): HubSchedulesResponse =
        withContext(Dispatchers.IO) {
            // The helpers from here down to the purchase check use the regular client, so they
            // share its 8, 15 and 10 second timeouts.
            fetchPendingSchedulesRequest(token, baseUrl)
        }

    /**
     * 예약 메시지 처리 결과를 서버에 보고.
     *
     * @param errorMsg 실패 시 오류 메시지
     */
    suspend fun reportScheduleStatus(
        baseUrl: String,
        token: String,
        scheduleId: String,
        status: String,
        errorMsg: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // errorMsg is passed through as given, including null.
        reportScheduleStatusRequest(token, scheduleId, baseUrl, status, errorMsg)
    }
    suspend fun fetchInboundMessages(
        baseUrl: String,
        token: String,
        query: String = "",
        lineId: String = "ALL",
        unreadOnly: Boolean = false,
        date: String = ""
    ): HubInboundResponse = withContext(Dispatchers.IO) {
        // The defaults ("", "ALL", false, "") are forwarded unchanged to the helper.
        fetchInboundMessagesRequest(
            token, baseUrl, query, lineId, unreadOnly, date
        )
    }

    /** 수신 메시지 읽음/미읽음 상태 변경 */
    suspend fun updateInboundRead(
        baseUrl: String,
        token: String,
        messageId: String,
        isRead: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        updateInboundReadRequest(token, messageId, baseUrl, isRead)
    }

    /** 모든 수신 메시지 일괄 읽음 처리 */
    suspend fun markAllInboundRead(baseUrl: String, token: String): Boolean =
        withContext(Dispatchers.IO) {
            markAllInboundReadRequest(token, baseUrl)
        }

    suspend fun fetchDashboardMetrics(baseUrl: String, token: String): HubDashboardMetrics? =
        withContext(Dispatchers.IO) {
            fetchDashboardMetricsRequest(token, baseUrl)
        }

    /** 크레딧 현황 조회 */
    suspend fun getCreditStatus(baseUrl: String, token: String): Result<HubCreditStatus> =
        withContext(Dispatchers.IO) {
            // The credit calls return Result, unlike the Boolean or Pair results of the other
            // helpers.
            getCreditStatusRequest(token, baseUrl)
        }

    /** 광고 시청 완료 후 크레딧 적립 */
    suspend fun claimAdReward(baseUrl: String, token: String): Result<HubCreditStatus> =
        withContext(Dispatchers.IO) {
            claimAdRewardRequest(token, baseUrl)
        }

    /**
     * 발송 시 크레딧 차감 요청.
     */
    suspend fun consumeCredit(baseUrl: String, token: String, count: Int = 1): Result<HubCreditStatus> =
        withContext(Dispatchers.IO) {
            consumeCreditRequest(token, baseUrl, count)
        }

    /** 서버 raw JSON → HubCreditStatus 파싱 */
    internal fun parseCreditStatus(json: JSONObject, msg: String = ""): HubCreditStatus {
        // Each missing field falls back to a default. Those defaults describe a free account: 20
        // max credits, 2 ads a day and 5 credits per ad.
        val isPro = json.optBoolean("isPro", false)
        val credits = json.optInt("credits", 0)
        val maxCredits = json.optInt("maxCredits", 20)
        val remainingAdsToday = json.optInt("remainingAdsToday", 2)
        val rewardPerAd = json.optInt("rewardPerAd", 5)
        // 서버가 nextAdGain / canWatchAd를 보내면 사용, 아니면 클라이언트에서 계산
        val nextAdGain = if (json.has("nextAdGain")) {
            json.optInt("nextAdGain", 0)
        } else if (isPro) {
            0
        } else {
            // The ad gain is capped at the room left under the maximum. With credits 18, max 20
            // and reward 5 it is min(5, 2) = 2. With credits 25 it is min(5, max(0, -5)) = 0.
            minOf(rewardPerAd, maxOf(0, maxCredits - credits))
        }
        val canWatchAd = if (json.has("canWatchAd")) {
            json.optBoolean("canWatchAd", false)
        } else {
            // Watching an ad is allowed only if the account is not Pro, ads remain today and
            // credits are below the maximum. With remainingAdsToday 0 it is false whatever the
            // credits are.
            !isPro && remainingAdsToday > 0 && credits < maxCredits
        }
        // Pro/플랜 필드 파싱
        val plan = json.optString("plan", "free")
        val maxDevices = json.optInt("maxDevices", 1)
        val proExpiresAt = json.optString("proExpiresAt", "")
        // -1 marks a reply that omitted the remaining Pro days, as distinct from 0 days.
        val proRemainingDays = json.optInt("proRemainingDays", -1)
        val proContractMonths = json.optInt("proContractMonths", 0)
        // 광고 리워드 파싱
        val adRewardCountToday = json.optInt("adRewardCountToday", 0)
        val maxDailyAds = json.optInt("maxDailyAds", 2)

        return HubCreditStatus(
            plan = plan,
            isPro = isPro,
            maxDevices = maxDevices,
            proExpiresAt = proExpiresAt,
            proRemainingDays = proRemainingDays,
            proContractMonths = proContractMonths,
            credits = credits,
            maxCredits = maxCredits,
            adRewardCountToday = adRewardCountToday,
            maxDailyAds = maxDailyAds,
            remainingAdsToday = remainingAdsToday,
            rewardPerAd = rewardPerAd,
            nextAdGain = nextAdGain,
            canWatchAd = canWatchAd,
            message = msg
        )
    }

    // ──────────────────────────────────────────────────────────────
    // 실시간 수신 SSE 리스너
    // ──────────────────────────────────────────────────────────────

    /**
     * 서버 SSE 엔드포인트에 연결하여 새 수신 메시지 이벤트를 수신한다.
     *
     * @param baseUrl     허브 서버 기본 URL
     * @param token       인증 토큰
     * @param onConnected 연결되었을 때 호출되는 콜백
     * @param onEvent     수신된 SSE 이벤트 라인을 전달하는 콜백 (예: "data: {...}")
     */
    suspend fun listenInboundSse(
        baseUrl: String,
        token: String,
        onConnected: () -> Unit = {},
        onEvent: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // The helper uses sseClient, whose read timeout of 0 disables OkHttp's read timeout. A
        // stream that stays quiet between events is therefore not dropped, and this call stays
        // suspended for as long as the helper keeps running.
        listenInboundSseRequest(token, baseUrl, onConnected, onEvent)
    }
    // ──────────────────────────────────────────────────────────────
    // 메시지 문구 개선 AI
    // ──────────────────────────────────────────────────────────────

    data class RefineVariant(val label: String, val text: String)

    /**
     * Every field except success has an empty default, so a failure can be built from success
     * alone.
     */
    data class RefineMessageResult(
        val success: Boolean,
        val code: String = "",
        val message: String = "",
        val source: String = "",
        val variants: List<RefineVariant> = emptyList()
    )

    /**
     * AI 메시지 문구 개선.
     * 메시지 본문을 서버로 보내 다듬어진 문구를 받는다.
     */
    suspend fun refineMessage(
        baseUrl: String,
        token: String,
        originalText: String,
        tone: String = "정중하고 신뢰감 있는 안내"
    ): RefineMessageResult = withContext(Dispatchers.IO) {
        /**
         * tone is forwarded as free text, and its default is a Korean instruction string.
         */
        return@withContext refineMessageRequest(
            token, baseUrl, originalText, tone
        )
    }

    suspend fun fetchTemplates(
        baseUrl: String,
        token: String,
        type: String,
        category: String = "",
        query: String = ""
    ): HubTemplateListResult = withContext(Dispatchers.IO) {
        // type is required, while empty category and query are forwarded as they are.
        fetchTemplatesRequest(token, baseUrl, type, category, query)
    }

    suspend fun fetchMyTemplates(
        baseUrl: String,
        token: String,
        query: String = ""
    ): HubTemplateListResult = withContext(Dispatchers.IO) {
        fetchMyTemplatesRequest(token, baseUrl, query)
    }

    suspend fun saveMyTemplate(
        baseUrl: String,
        token: String,
        title: String,
        body: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Returns the helper's Pair unchanged.
        saveMyTemplateRequest(token, baseUrl, title, body)
    }

    suspend fun deleteMyTemplate(
        baseUrl: String,
        token: String,
        id: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        deleteMyTemplateRequest(token, id, baseUrl)
    }

    /**
     * Fetches a template image into targetFile only if it passes checks on where it comes from and
     * how large it is. Every failure, including exceptions, returns false.
     */
    suspend fun downloadTemplateImage(
        baseUrl: String,
        imageUrl: String,
        targetFile: File
    ): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // The host taken from the normalized base URL is the only host an image may be fetched
            // from.
            val hub = Uri.parse(normalizeBaseUrl(baseUrl))
            // Absolute http or https URLs are kept as they are. Anything else is appended to the
            // base with one slash, so both "templates/a.png" and "/templates/a.png" become
            // "<base>/templates/a.png".
            val fullUrl = imageUrl.trim().let { raw ->
                if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                else "${normalizeBaseUrl(baseUrl)}${if (raw.startsWith("/")) "" else "/"}$raw"
            }
            val image = Uri.parse(fullUrl)
            val path = image.path.orEmpty()
            // The scheme must be https, even when a relative path was joined onto an http base.
            // The host must equal the hub's host, ignoring case. The path must be a single file
            // directly under /templates with a png, jpg, jpeg or webp extension, so
            // "/templates/x/a.png" and "/templates/a.b.png" both fail.
            val allowed =
                image.scheme.equals("https", true) &&
                    image.host.equals(hub.host, true) &&
                    path.matches(Regex("^/templates/[a-zA-Z0-9_-]+\\.(png|jpg|jpeg|webp)$"))
            if (!allowed) return@withContext false

            val request = Request.Builder().url(fullUrl).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val body = response.body ?: return@withContext false
                val declaredSize = body.contentLength()
                // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. An unknown length is -1 and
                // passes this check, which is why the real byte count is checked again below.
                if (declaredSize > 5L * 1024L * 1024L) return@withContext false
                // The whole body is read into memory before its real size is checked.
                val bytes = body.bytes()
                // An empty body is rejected, so a zero-byte file is never written.
                if (bytes.isEmpty() || bytes.size > 5L * 1024L * 1024L) return@withContext false
                // Missing parent directories are created, and writeBytes replaces any existing
                // file.
                targetFile.parentFile?.mkdirs()
                targetFile.writeBytes(bytes)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // ──────────────────────────────────────────────────────────────
    // OneStore 구독 영수증 서버 전송
    // ──────────────────────────────────────────────────────────────

    /**
     * OneStore IAP 구독 구매 완료 후 영수증을 서버로 전송하여 크레딧(Pro) 반영.
     * 성공 시 갱신된 HubCreditStatus를 반환한다.
     */
    suspend fun verifyOneStorePurchase(
        baseUrl: String,
        token: String,
        productId: String,
        purchaseToken: String,
        orderId: String,
        isSandbox: Boolean = false
    ): Result<HubCreditStatus> = withContext(Dispatchers.IO) {
        // Forwards the store purchase details, including the sandbox flag, to the helper and
        // returns its Result as is.
        verifyOneStorePurchaseRequest(
            token,
            baseUrl,
            productId,
            purchaseToken,
            orderId,
            isSandbox
        )
    }
}
