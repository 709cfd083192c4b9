/*
 * Stand-in for the two servers the app calls, which can't be had here: the auth server (a sign-in
 * service: /api/nas-auth login and check-session, register, Google sign-in, consent, account
 * deletion, the sign-up SMS code) and the hub server (it commands other phones: hub login,
 * heartbeat, disconnect, inbound messages and their SSE stream, pending schedules and their
 * status reports, dashboard metrics, credits, the OneStore purchase check, templates and their
 * images, my templates, message refine, app version and APK). One small HTTPS server on
 * localhost (key from the PKCS12 keystore at -Dstub.keystore, password "changeit"); all state is
 * in memory and every answer is computed from it. Runs and tests put data in with the add.../set...
 * methods below. JDK only.
 */
package com.example.autocallbackapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(port: Int = 0) : AutoCloseable {

    class Device(val deviceId: String, var name: String, var phone: String = "") {
        var lastSeen: Instant = Instant.EPOCH
        var connected = false
    }

    class Account(val username: String, var password: String?, var name: String) {
        var role = "user"
        var status = "active"            // active | disabled | suspended | deleted
        var phone = ""
        var email = ""
        var googleSub = ""
        var consent = false
        var marketing = false
        var activeDeviceId = ""
        var credits = 20
        var maxCredits = 20
        var rewardPerAd = 5
        var maxDailyAds = 2
        var adDay: LocalDate? = null
        var adCount = 0
        var proUntil: LocalDate? = null
        var proContractMonths = 0
        var dailyCap = 500
        var deleteReason = ""
        val devices = LinkedHashMap<String, Device>()
        val myTemplates = mutableListOf<Template>()
        fun isPro(today: LocalDate) = proUntil?.let { !it.isBefore(today) } == true
    }

    class Inbound(
        val id: String, val owner: String, val deviceId: String, val senderPhone: String,
        val senderName: String, val body: String, val category: String, val receivedAt: String,
        val receivedDate: String
    ) {
        var isRead = false
        var note = ""
    }

    class Schedule(
        val id: String, val owner: String, val recipientPhone: String, val recipientName: String,
        val message: String, val imageUrl: String, val scheduledAt: String, val sendMode: String,
        val intervalSec: Int, val lineId: String, val createdAt: Instant
    ) {
        var status = "PENDING"
        var sentAt = ""
        var errorMsg = ""
        var reportedAt: Instant? = null
    }

    class Template(val id: String, val type: String, val category: String, val title: String, val body: String, val imageUrl: String = "")

    class Release(val versionCode: Int, val versionName: String, val notes: String, val forceUpdate: Boolean, val apk: ByteArray?, val updatedAt: Instant)

    private class Req(val method: String, val path: String, val query: Map<String, String>, val auth: String, val raw: String) {
        @Suppress("UNCHECKED_CAST")
        val json: Map<String, Any?> by lazy { runCatching { StubJson.parse(raw) as? Map<String, Any?> }.getOrNull() ?: emptyMap() }
        val form: Map<String, String> by lazy { parseQuery(raw) }
        fun str(k: String): String = (json[k] ?: form[k])?.toString() ?: ""
        fun bool(k: String): Boolean = json[k] == true || form[k] == "true"
        fun int(k: String, def: Int): Int = (json[k] as? Number)?.toInt() ?: form[k]?.toIntOrNull() ?: def
    }

    private class Res(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

    private val lock = Any()
    private val random = SecureRandom()
    private var seq = 0
    private val zone: ZoneId = ZoneId.systemDefault()
    val accounts = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, String>()                     // bearer token -> username
    val smsCodes = HashMap<String, String>()                   // phone -> last code sent
    val inbound = mutableListOf<Inbound>()
    val schedules = mutableListOf<Schedule>()
    val templates = mutableListOf<Template>()
    val images = HashMap<String, ByteArray>()                  // "/templates/x.png" -> bytes
    val purchases = HashMap<String, Triple<String, Int, String?>>() // token -> (productId, months, owner)
    var release = Release(16, "2.1.0", "", false, null, Instant.now())
    /** true: a login from a second device is refused (DUPLICATE_LOGIN); false: it takes the session over. */
    var bindDevice = false
    private val listeners = HashMap<String, MutableList<LinkedBlockingQueue<String>>>()
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://localhost:$port"

    init {
        val ks = KeyStore.getInstance("PKCS12")
        val path = System.getProperty("stub.keystore") ?: error("-Dstub.keystore (PKCS12, password changeit) is not set")
        FileInputStream(path).use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    override fun close() {
        synchronized(lock) { listeners.values.flatten().forEach { it.offer(CLOSE) } }
        server.stop(0)
        pool.shutdownNow()
    }

    // ── test-data methods (in-process) ────────────────────────────────────────────

    fun addAccount(username: String, password: String?, name: String = username, consent: Boolean = true, credits: Int = 20): Account =
        synchronized(lock) { Account(username, password, name).also { it.consent = consent; it.credits = credits; accounts[username] = it } }

    fun account(username: String): Account? = synchronized(lock) { accounts[username] }
    fun setStatus(username: String, status: String) = edit(username) { it.status = status; if (status != "active") revokeTokens(username) }
    fun setRole(username: String, role: String) = edit(username) { it.role = role }
    fun setCredits(username: String, credits: Int, maxCredits: Int? = null) = edit(username) { it.credits = credits; maxCredits?.let { m -> it.maxCredits = m } }
    fun setPro(username: String, months: Int) = edit(username) { it.proUntil = today().plusMonths(months.toLong()); it.proContractMonths = months }
    fun setActiveDevice(username: String, deviceId: String) = edit(username) { it.activeDeviceId = deviceId }
    fun addDevice(username: String, deviceId: String, name: String, phone: String = "") = edit(username) { it.devices.getOrPut(deviceId) { Device(deviceId, name) }.phone = phone }
    fun smsCodeFor(phone: String): String? = synchronized(lock) { smsCodes[phone] }
    fun tokenFor(username: String): String = synchronized(lock) { issueToken(username) }
    fun revokeTokens(username: String) = synchronized(lock) { tokens.values.removeAll { it == username } }
    fun addPurchase(purchaseToken: String, productId: String, months: Int) = synchronized(lock) { purchases[purchaseToken] = Triple(productId, months, null) }

    fun addInboundMessage(
        username: String, senderPhone: String, body: String, senderName: String = "",
        deviceId: String = "stub-line-1", deviceName: String = "Stub Phone", category: String = "일반문의",
        receivedAt: Instant = Instant.now()
    ): String = synchronized(lock) {
        val a = accounts[username] ?: error("no account $username")
        a.devices.getOrPut(deviceId) { Device(deviceId, deviceName) }
        storeInbound(username, deviceId, senderPhone, senderName, body, category, receivedAt.toString()).id
    }

    fun addSchedule(
        username: String, recipientPhone: String, message: String, scheduledAt: Instant? = null,
        recipientName: String = "", imageUrl: String = "", intervalSec: Int = 3, lineId: String = ""
    ): String = synchronized(lock) {
        val s = Schedule(nextId("sch"), username, recipientPhone, recipientName, message, imageUrl,
            scheduledAt?.toString() ?: "", if (scheduledAt == null) "IMMEDIATE" else "SCHEDULED", intervalSec, lineId, Instant.now())
        schedules.add(s); s.id
    }

    fun schedule(id: String): Schedule? = synchronized(lock) { schedules.find { it.id == id } }

    /** Adds a library template; withImage serves a generated PNG for it under /templates/. */
    fun addTemplate(type: String, category: String, title: String, body: String, withImage: Boolean = false): Template = synchronized(lock) {
        val id = nextId("tpl")
        val url = if (withImage) "/templates/$id.png".also { images[it] = png(id.hashCode()) } else ""
        Template(id, type, category, title, body, if (url.isEmpty()) "" else baseUrl + url).also { templates.add(it) }
    }

    fun publishApp(versionCode: Int, versionName: String, apk: ByteArray?, notes: String = "", forceUpdate: Boolean = false) =
        synchronized(lock) { release = Release(versionCode, versionName, notes, forceUpdate, apk, Instant.now()) }

    /** An ID token in the form the Google sign-in stand-in (stubs/app GoogleCredentialStub) issues. */
    fun googleIdToken(email: String, name: String = email.substringBefore('@'), sub: String = "g-" + email.hashCode().toUInt()): String =
        makeGoogleToken(email, name, sub, "")

    // ── HTTP plumbing ─────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path, parseQuery(ex.requestURI.rawQuery ?: ""),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty(),
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            if (req.method == "GET" && req.path == "/api/inbound/stream") return sse(ex, req)
            val res = try { synchronized(lock) { route(req) } } catch (e: Exception) { Res(500, fail("SERVER_ERROR", e.toString())) }
            val bytes = when (val b = res.body) { is ByteArray -> b; null -> ByteArray(0); else -> StubJson.write(b).toByteArray() }
            ex.responseHeaders.add("Content-Type", res.type)
            ex.sendResponseHeaders(res.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } catch (_: Exception) {
        } finally {
            ex.close()
        }
    }

    private fun sse(ex: HttpExchange, req: Req) {
        val user = synchronized(lock) { userOf(req) }
        if (user == null) { ex.sendResponseHeaders(401, -1); return }
        val queue = LinkedBlockingQueue<String>()
        synchronized(lock) { listeners.getOrPut(user.username) { mutableListOf() }.add(queue) }
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.responseHeaders.add("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            var event: String? = "event: connected\ndata: {}\n\n"
            while (event != CLOSE) {
                out.write((event ?: ": keep-alive\n\n").toByteArray()); out.flush()
                event = queue.poll(15, TimeUnit.SECONDS)
            }
        } catch (_: Exception) {
        } finally {
            synchronized(lock) { listeners[user.username]?.remove(queue) }
        }
    }

    private fun route(r: Req): Res {
        val p = r.path.trimEnd('/')
        val seg = p.split('/')
        return when {
            // auth server
            r.method == "POST" && p == "/api/nas-auth" -> when (r.str("action")) {
                "login" -> nasLogin(r)
                "check-session" -> checkSession(r)
                else -> Res(400, fail("BAD_ACTION", "알 수 없는 action"))
            }
            r.method == "POST" && p == "/api/auth/register" -> register(r)
            r.method == "POST" && p == "/api/auth/google" -> google(r)
            r.method == "POST" && p == "/api/auth/send-sms" -> sendSms(r)
            r.method == "POST" && p == "/api/auth/consent" -> withUser(r) { a ->
                if (!(r.bool("agreedTerms") && r.bool("agreedPrivacy") && r.bool("agreedAge14"))) Res(400, fail("CONSENT_REQUIRED", "필수 약관에 동의해 주세요."))
                else { a.consent = true; a.marketing = r.bool("agreedMarketing"); ok("동의가 저장되었습니다.") }
            }
            r.method == "DELETE" && p == "/api/auth/account" -> withUser(r) { a ->
                a.status = "deleted"; a.deleteReason = listOf(r.str("reason"), r.str("reasonDetail")).joinToString(" / ")
                revokeTokens(a.username); ok("회원탈퇴가 완료되었습니다.")
            }
            // hub server
            r.method == "POST" && p == "/api/auth/login" -> hubLogin(r)
            r.method == "POST" && p == "/api/devices/heartbeat" -> withUser(r) { a ->
                device(a, r).apply { lastSeen = Instant.now(); connected = true }; ok("")
            }
            r.method == "POST" && p == "/api/devices/disconnect" -> withUser(r) { a ->
                val d = a.devices[r.str("deviceId")] ?: return@withUser Res(404, fail("NOT_FOUND", "등록되지 않은 기기"))
                d.connected = false; ok("")
            }
            r.method == "POST" && p == "/api/inbound" -> withUser(r) { a ->
                if (r.str("body").isBlank() || r.str("senderPhone").isBlank()) return@withUser Res(400, fail("BAD_REQUEST", "본문과 발신번호가 필요합니다."))
                val d = device(a, r)
                val m = storeInbound(a.username, d.deviceId, r.str("senderPhone"), r.str("senderName"), r.str("body"),
                    r.str("category").ifBlank { "일반문의" }, r.str("receivedAt").ifBlank { Instant.now().toString() })
                Res(201, mapOf("success" to true, "id" to m.id))
            }
            r.method == "GET" && p == "/api/inbound" -> withUser(r) { a -> inboundList(a, r) }
            r.method == "POST" && p == "/api/inbound/mark-all-read" -> withUser(r) { a ->
                val n = inbound.filter { it.owner == a.username && !it.isRead }.onEach { it.isRead = true }.size
                Res(200, mapOf("success" to true, "updated" to n))
            }
            r.method == "PUT" && seg.size == 5 && p.startsWith("/api/inbound/") && seg[4] == "read" -> withUser(r) { a ->
                val m = inbound.find { it.id == seg[3] && it.owner == a.username } ?: return@withUser Res(404, fail("NOT_FOUND", "메시지 없음"))
                m.isRead = r.bool("isRead"); ok("")
            }
            r.method == "GET" && p == "/api/schedules/pending" -> withUser(r) { a ->
                Res(200, mapOf("success" to true, "items" to schedules.filter { it.owner == a.username && it.status == "PENDING" }.map(::scheduleJson)))
            }
            r.method == "PUT" && seg.size == 5 && p.startsWith("/api/schedules/") && seg[4] == "status" -> withUser(r) { a ->
                val s = schedules.find { it.id == seg[3] && it.owner == a.username } ?: return@withUser Res(404, fail("NOT_FOUND", "예약 없음"))
                if (r.str("status").isBlank()) return@withUser Res(400, fail("BAD_REQUEST", "status 필요"))
                s.status = r.str("status"); s.sentAt = r.str("sentAt"); s.errorMsg = r.str("errorMsg"); s.reportedAt = Instant.now(); ok("")
            }
            r.method == "GET" && p == "/api/dashboard/summary" -> withUser(r) { a -> Res(200, mapOf("success" to true, "metrics" to metrics(a))) }
            r.method == "GET" && p == "/api/credits/status" -> withUser(r) { a -> Res(200, creditJson(a, "")) }
            r.method == "POST" && p == "/api/credits/consume" -> withUser(r) { a -> consume(a, r.int("count", 1)) }
            r.method == "POST" && p == "/api/credits/reward-ad" -> withUser(r) { a -> rewardAd(a) }
            r.method == "POST" && p == "/api/billing/onestore/verify" -> withUser(r) { a -> verifyPurchase(a, r) }
            r.method == "POST" && p == "/api/messages/refine" -> withUser(r) { _ -> refine(r) }
            r.method == "GET" && p == "/api/templates" -> withUser(r) { _ ->
                val type = r.query["type"].orEmpty()
                val ofType = templates.filter { type.isBlank() || it.type.equals(type, true) }
                val cat = r.query["category"].orEmpty().takeUnless { it.isBlank() || it == "ALL" || it == "전체" }
                val items = ofType.filter { (cat == null || it.category == cat) && matches(r, it.title, it.body) }
                Res(200, mapOf("success" to true, "categories" to ofType.map { it.category }.distinct(), "items" to items.map(::templateJson)))
            }
            r.method == "GET" && p == "/api/my-templates" -> withUser(r) { a ->
                Res(200, mapOf("success" to true, "categories" to emptyList<String>(), "items" to a.myTemplates.filter { matches(r, it.title, it.body) }.map(::templateJson)))
            }
            r.method == "POST" && p == "/api/my-templates" -> withUser(r) { a ->
                if (r.str("body").isBlank()) return@withUser Res(400, fail("BAD_REQUEST", "내용을 입력해 주세요."))
                val t = Template(nextId("my"), "my", "", r.str("title").ifBlank { r.str("body").take(20) }, r.str("body"))
                a.myTemplates.add(0, t); Res(201, mapOf("success" to true, "id" to t.id, "message" to "내 문자에 저장되었습니다."))
            }
            r.method == "DELETE" && seg.size == 4 && p.startsWith("/api/my-templates/") -> withUser(r) { a ->
                if (a.myTemplates.removeIf { it.id == seg[3] }) ok("삭제되었습니다.") else Res(404, fail("NOT_FOUND", "항목이 없습니다."))
            }
            r.method == "GET" && p.startsWith("/templates/") ->
                images[p]?.let { Res(200, it, "image/png") } ?: Res(404, fail("NOT_FOUND", "이미지 없음"))
            r.method == "GET" && p == "/api/app/version" -> Res(200, versionJson())
            r.method == "GET" && p == "/api/app/apk" ->
                release.apk?.let { Res(200, it, "application/vnd.android.package-archive") } ?: Res(404, fail("NOT_FOUND", "APK 없음"))
            else -> Res(404, fail("NOT_FOUND", "${r.method} $p"))
        }
    }

    // ── auth server ───────────────────────────────────────────────────────────────

    private fun nasLogin(r: Req): Res {
        val a = accounts[r.str("username").trim()]
        if (a == null || a.status == "deleted" || a.password == null || a.password != r.str("password"))
            return Res(401, fail("INVALID_CREDENTIALS", "아이디 또는 비밀번호가 올바르지 않습니다."))
        if (a.status != "active") return Res(403, fail("ACCOUNT_DISABLED", "사용할 수 없는 아이디 입니다.") + ("status" to a.status))
        val device = r.str("deviceId")
        if (bindDevice && a.activeDeviceId.isNotBlank() && a.activeDeviceId != device)
            return Res(409, fail("DUPLICATE_LOGIN", "다른 기기에서 사용 중입니다.") + ("activeDeviceId" to a.activeDeviceId))
        a.activeDeviceId = device
        return Res(200, mapOf("success" to true, "username" to a.username, "role" to a.role, "status" to a.status,
            "token" to issueToken(a.username), "consentRequired" to !a.consent, "message" to "로그인 성공"))
    }

    private fun checkSession(r: Req): Res {
        val a = accounts[r.str("username").trim()]
            ?: return Res(200, mapOf("valid" to false, "status" to "deleted", "code" to "ACCOUNT_DISABLED", "message" to "계정 없음"))
        val active = a.status == "active"
        return Res(200, mapOf("valid" to active, "status" to a.status, "role" to a.role, "activeDeviceId" to a.activeDeviceId,
            "code" to if (active) "" else "ACCOUNT_DISABLED", "message" to ""))
    }

    private fun register(r: Req): Res {
        val username = r.str("username").trim()
        val password = r.str("password")
        val phone = r.str("phoneNumber")
        return when {
            !username.matches(Regex("^[A-Za-z0-9_-]{3,24}$")) -> Res(400, fail("INVALID_USERNAME", "아이디 형식이 올바르지 않습니다."))
            password.length < 8 -> Res(400, fail("WEAK_PASSWORD", "비밀번호는 8자 이상이어야 합니다."))
            accounts[username] != null -> Res(409, fail("USERNAME_TAKEN", "이미 사용 중인 아이디입니다."))
            r.str("smsCode").isNotBlank() && smsCodes[phone] != r.str("smsCode") -> Res(400, fail("INVALID_SMS_CODE", "인증번호가 올바르지 않습니다."))
            else -> {
                val a = Account(username, password, r.str("confirmName").ifBlank { r.str("name") }.ifBlank { username })
                a.phone = phone
                a.consent = r.bool("agreedTerms") && r.bool("agreedPrivacy") && r.bool("agreedAge14")
                a.marketing = r.bool("agreedMarketing")
                a.activeDeviceId = r.str("deviceId")
                accounts[username] = a
                if (a.activeDeviceId.isNotBlank()) device(a, r)
                smsCodes.remove(phone)
                Res(201, mapOf("success" to true, "token" to issueToken(username), "user" to userJson(a), "consentRequired" to !a.consent))
            }
        }
    }

    private fun google(r: Req): Res {
        val claims = verifyGoogleToken(r.str("idToken")) ?: return Res(401, fail("INVALID_TOKEN", "Google 인증 토큰이 올바르지 않습니다."))
        val email = claims["email"].toString()
        val sub = claims["sub"].toString()
        var a = accounts.values.find { it.googleSub == sub && it.status != "deleted" }
        val isNew = a == null
        if (a == null) {
            val baseName = email.substringBefore('@').replace(Regex("[^A-Za-z0-9_-]"), "_")
            var name = baseName; var n = 1
            while (accounts.containsKey(name)) name = baseName + "_" + (++n)
            a = Account(name, null, claims["name"]?.toString() ?: name).also { it.email = email; it.googleSub = sub; accounts[name] = it }
        }
        if (a.status != "active") return Res(403, fail("ACCOUNT_DISABLED", "사용할 수 없는 계정입니다."))
        a.activeDeviceId = r.str("deviceId")
        if (a.activeDeviceId.isNotBlank()) device(a, r)
        return Res(200, mapOf("success" to true, "token" to issueToken(a.username), "user" to userJson(a),
            "isNewUser" to isNew, "consentRequired" to !a.consent))
    }

    private fun sendSms(r: Req): Res {
        val phone = r.str("phoneNumber")
        if (!phone.matches(Regex("^01[0-9]{8,9}$"))) return Res(200, mapOf("ok" to false, "error" to "올바른 휴대폰 번호가 아닙니다."))
        if (accounts.values.any { it.phone == phone && it.status != "deleted" }) return Res(200, mapOf("ok" to false, "error" to "이미 가입된 번호입니다."))
        smsCodes[phone] = "%06d".format(random.nextInt(1_000_000))
        return Res(200, mapOf("ok" to true))
    }

    private fun verifyGoogleToken(token: String): Map<String, Any?>? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        @Suppress("UNCHECKED_CAST")
        val c = runCatching { StubJson.parse(String(Base64.getUrlDecoder().decode(parts[1]))) as Map<String, Any?> }.getOrNull() ?: return null
        val exp = (c["exp"] as? Number)?.toLong() ?: return null
        return c.takeIf { it["iss"] == GOOGLE_ISS && exp > Instant.now().epochSecond && it["email"]?.toString().orEmpty().contains('@') && it["sub"] != null }
    }

    // ── hub server ────────────────────────────────────────────────────────────────

    private fun hubLogin(r: Req): Res {
        val a = accounts[r.str("username").trim()]
        if (a == null || a.password == null || a.password != r.str("password") || a.status != "active")
            return Res(401, fail("INVALID_CREDENTIALS", if (a != null && a.status != "active") "사용할 수 없는 계정입니다." else "아이디 또는 비밀번호가 올바르지 않습니다."))
        device(a, r).apply { lastSeen = Instant.now(); connected = true }
        return Res(200, mapOf("success" to true, "token" to issueToken(a.username), "message" to "허브 로그인 성공"))
    }

    private fun inboundList(a: Account, r: Req): Res {
        val q = r.query["q"].orEmpty().lowercase()
        val line = r.query["lineId"].orEmpty()
        val unread = r.query["unreadOnly"] == "true"
        val date = r.query["date"].orEmpty()
        val mine = inbound.filter { it.owner == a.username }
        val items = mine.filter { m ->
            (q.isEmpty() || listOf(m.body, m.senderPhone, m.senderName).any { it.lowercase().contains(q) }) &&
                (line.isEmpty() || line == "ALL" || m.deviceId == line) && (!unread || !m.isRead) && (date.isEmpty() || m.receivedDate == date)
        }.sortedByDescending { instantOf(it.receivedAt) ?: Instant.EPOCH }
        val devices = a.devices.values.map { d ->
            mapOf("id" to d.deviceId, "deviceId" to d.deviceId, "name" to d.name, "deviceModel" to d.name, "phone" to d.phone,
                "online" to online(d), "messageCount" to mine.count { it.deviceId == d.deviceId })
        }
        return Res(200, mapOf("success" to true, "items" to items.map { m ->
            val d = a.devices[m.deviceId]
            mapOf("id" to m.id, "lineId" to m.deviceId, "lineName" to (d?.name ?: m.deviceId), "deviceId" to m.deviceId,
                "deviceModel" to (d?.name ?: ""), "linePhone" to (d?.phone ?: ""), "senderPhone" to m.senderPhone,
                "senderName" to m.senderName, "body" to m.body, "receivedAt" to m.receivedAt, "receivedDate" to m.receivedDate,
                "isRead" to m.isRead, "category" to m.category, "note" to m.note)
        }, "devices" to devices, "totalCount" to items.size, "unreadCount" to mine.count { !it.isRead }))
    }

    private fun metrics(a: Account): Map<String, Any?> {
        val today = today()
        val mine = schedules.filter { it.owner == a.username }
        val completed = mine.filter { it.status == "COMPLETED" }
        val doneToday = completed.count { it.reportedAt?.atZone(zone)?.toLocalDate() == today }
        val month = today.withDayOfMonth(1)
        return mapOf(
            "activeLineCount" to a.devices.values.count(::online),
            "registeredLineCount" to a.devices.size,
            "dailyProcessingCap" to a.dailyCap,
            "todayScheduledCount" to mine.count { dateOf(it.scheduledAt.ifBlank { it.createdAt.toString() }) == today },
            "todayCompletedCount" to doneToday,
            "todayRemainingCap" to maxOf(0, a.dailyCap - doneToday),
            "monthlyUniqueRecipientCount" to completed.filter { it.reportedAt?.atZone(zone)?.toLocalDate()?.isBefore(month) == false }
                .map { it.recipientPhone }.distinct().size,
            "unreadInboundCount" to inbound.count { it.owner == a.username && !it.isRead })
    }

    private fun consume(a: Account, count: Int): Res {
        if (count <= 0) return Res(400, fail("BAD_REQUEST", "count는 1 이상이어야 합니다."))
        if (a.isPro(today())) return Res(200, creditJson(a, "Pro 플랜은 차감하지 않습니다."))
        if (a.credits < count) return Res(402, creditJson(a, "크레딧이 부족합니다.") + mapOf("success" to false, "code" to "INSUFFICIENT_CREDITS"))
        a.credits -= count
        return Res(200, creditJson(a, "${count}크레딧이 차감되었습니다."))
    }

    private fun rewardAd(a: Account): Res {
        val today = today()
        if (a.adDay != today) { a.adDay = today; a.adCount = 0 }
        val gain = minOf(a.rewardPerAd, a.maxCredits - a.credits)
        return when {
            a.isPro(today) -> Res(400, creditJson(a, "Pro 플랜은 광고 충전이 필요 없습니다.") + mapOf("success" to false, "code" to "PRO_PLAN"))
            a.adCount >= a.maxDailyAds -> Res(429, creditJson(a, "오늘 광고 충전 횟수를 모두 사용했습니다.") + mapOf("success" to false, "code" to "AD_LIMIT"))
            gain <= 0 -> Res(400, creditJson(a, "크레딧이 이미 가득 찼습니다.") + mapOf("success" to false, "code" to "CREDITS_FULL"))
            else -> { a.credits += gain; a.adCount++; Res(200, creditJson(a, "${gain}크레딧이 충전되었습니다.")) }
        }
    }

    private fun verifyPurchase(a: Account, r: Req): Res {
        val token = r.str("purchaseToken")
        val p = purchases[token]
        if (p == null || p.first != r.str("productId")) return Res(400, fail("INVALID_PURCHASE", "구매 정보를 확인할 수 없습니다."))
        if (p.third != null && p.third != a.username) return Res(409, fail("PURCHASE_USED", "이미 다른 계정에 적용된 구매입니다."))
        if (p.third == null) {
            purchases[token] = p.copy(third = a.username)
            a.proUntil = (a.proUntil?.takeIf { !it.isBefore(today()) } ?: today()).plusMonths(p.second.toLong())
            a.proContractMonths = p.second
        }
        return Res(200, creditJson(a, "Pro 플랜이 적용되었습니다."))
    }

    private fun refine(r: Req): Res {
        val text = r.str("originalText").trim()
        if (text.isEmpty()) return Res(400, fail("EMPTY_TEXT", "다듬을 문구를 입력해 주세요."))
        val plain = text.replace(Regex("\\s+"), " ")
        val ad = if (r.bool("isAd")) "(광고) " else ""
        val foot = if (r.bool("isAd")) "\n무료수신거부 080-000-0000" else ""
        val sentences = plain.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val variants = listOf(
            "정중한 안내" to "${ad}안녕하세요, 고객님.\n$plain\n감사합니다.$foot",
            "간결한 문구" to ad + (sentences.firstOrNull() ?: plain) + foot,
            "${r.str("tone").ifBlank { "기본" }} 어조" to ad + sentences.joinToString("\n") { it.trim() } + "\n문의 사항은 언제든 연락 주세요." + foot)
        return Res(200, mapOf("success" to true, "source" to "stub-refiner", "variants" to variants.map { mapOf("label" to it.first, "text" to it.second) }))
    }

    // ── helpers ───────────────────────────────────────────────────────────────────

    private fun withUser(r: Req, block: (Account) -> Res): Res =
        userOf(r)?.let(block) ?: Res(401, fail("UNAUTHORIZED", "인증 토큰이 유효하지 않습니다."))

    private fun userOf(r: Req): Account? = tokens[r.auth]?.let { accounts[it] }?.takeIf { it.status == "active" }

    private fun edit(username: String, block: (Account) -> Unit) = synchronized(lock) { block(accounts[username] ?: error("no account $username")) }

    private fun device(a: Account, r: Req): Device {
        val id = r.str("deviceId").ifBlank { "unknown_device" }
        return a.devices.getOrPut(id) { Device(id, r.str("deviceName").ifBlank { r.str("deviceModel") }.ifBlank { id }) }
            .also { d -> r.str("deviceName").takeIf { it.isNotBlank() }?.let { d.name = it } }
    }

    private fun online(d: Device) = d.connected && d.lastSeen.isAfter(Instant.now().minusSeconds(120))

    private fun storeInbound(owner: String, deviceId: String, phone: String, name: String, body: String, category: String, at: String): Inbound {
        val m = Inbound(nextId("in"), owner, deviceId, phone, name, body, category, at, (dateOf(at) ?: today()).toString())
        inbound.add(m)
        val event = "event: inbound\ndata: " + StubJson.write(mapOf("id" to m.id, "senderPhone" to phone, "deviceId" to deviceId)) + "\n\n"
        listeners[owner]?.forEach { it.offer(event) }
        return m
    }

    private fun issueToken(username: String): String =
        ("stub_" + ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }).also { tokens[it] = username }

    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun today(): LocalDate = LocalDate.now(zone)
    private fun instantOf(iso: String): Instant? =
        runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull() ?: runCatching { Instant.parse(iso) }.getOrNull()
    private fun dateOf(iso: String): LocalDate? = instantOf(iso)?.atZone(zone)?.toLocalDate()

    private fun matches(r: Req, vararg fields: String): Boolean {
        val q = (r.query["q"] ?: r.query["query"]).orEmpty().trim().lowercase()
        return q.isEmpty() || fields.any { it.lowercase().contains(q) }
    }

    private fun userJson(a: Account) = mapOf("username" to a.username, "name" to a.name, "role" to a.role, "credits" to a.credits, "email" to a.email)

    private fun scheduleJson(s: Schedule) = mapOf("id" to s.id, "recipientPhone" to s.recipientPhone, "recipientName" to s.recipientName,
        "renderedMessage" to s.message, "imageUrl" to s.imageUrl, "scheduledAt" to s.scheduledAt, "sendMode" to s.sendMode,
        "intervalSec" to s.intervalSec, "status" to s.status, "lineId" to s.lineId)

    private fun templateJson(t: Template) = mapOf("id" to t.id, "type" to t.type, "category" to t.category, "title" to t.title, "body" to t.body, "imageUrl" to t.imageUrl)

    private fun creditJson(a: Account, msg: String): Map<String, Any?> {
        val today = today()
        val pro = a.isPro(today)
        val adsToday = if (a.adDay == today) a.adCount else 0
        return mapOf("success" to true, "message" to msg, "plan" to if (pro) "pro" else "free", "isPro" to pro,
            "maxDevices" to if (pro) 3 else 1, "proExpiresAt" to (a.proUntil?.takeIf { pro }?.toString() ?: ""),
            "proRemainingDays" to if (pro) ChronoUnit.DAYS.between(today, a.proUntil).toInt() else -1,
            "proContractMonths" to if (pro) a.proContractMonths else 0, "credits" to a.credits, "maxCredits" to a.maxCredits,
            "adRewardCountToday" to adsToday, "maxDailyAds" to a.maxDailyAds,
            "remainingAdsToday" to if (pro) 0 else maxOf(0, a.maxDailyAds - adsToday), "rewardPerAd" to a.rewardPerAd)
    }

    private fun versionJson(): Map<String, Any?> {
        val apk = release.apk
        return mapOf("success" to true, "versionCode" to release.versionCode, "versionName" to release.versionName,
            "releaseNotes" to release.notes, "forceUpdate" to release.forceUpdate, "storeUrl" to "", "apkUrl" to "/api/app/apk",
            "apkAvailable" to (apk != null), "apkSize" to (apk?.size ?: 0),
            "apkSha256" to (apk?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } } ?: ""),
            "updatedAt" to release.updatedAt.toString())
    }

    private fun ok(msg: String) = Res(200, mapOf("success" to true, "message" to msg))
    private fun fail(code: String, msg: String) = mapOf("success" to false, "code" to code, "message" to msg)

    companion object {
        private val PASS = "changeit".toCharArray()
        private const val CLOSE = "\u0000close"
        const val GOOGLE_ISS = "https://accounts.google.com"
        /** Shared with stubs/app GoogleCredentialStub: the stand-in's tokens are HMAC-SHA256 signed with it. */
        const val GOOGLE_KEY = "stub-google-signing-key"

        private fun sign(data: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(GOOGLE_KEY.toByteArray(), "HmacSHA256"))
            Base64.getUrlEncoder().withoutPadding().encodeToString(doFinal(data.toByteArray()))
        }

        fun makeGoogleToken(email: String, name: String, sub: String, aud: String): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val now = Instant.now().epochSecond
            val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
            val body = enc.encodeToString(StubJson.write(mapOf("iss" to GOOGLE_ISS, "aud" to aud, "sub" to sub, "email" to email,
                "email_verified" to true, "name" to name, "iat" to now, "exp" to now + 3600)).toByteArray())
            return "$head.$body.${sign("$head.$body")}"
        }

        private fun parseQuery(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        /** A small solid PNG (48x48, RGB) whose colour comes from seed. */
        fun png(seed: Int): ByteArray {
            val w = 48
            val raw = ByteArrayOutputStream()
            repeat(w) { y -> raw.write(0); repeat(w) { x -> val c = if ((x / 8 + y / 8) % 2 == 0) seed else seed.inv(); raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255) } }
            val z = Deflater().run { setInput(raw.toByteArray()); finish(); val b = ByteArray(65536); ByteArray(deflate(b)).also { System.arraycopy(b, 0, it, 0, it.size) } }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, d: ByteArray) {
                val td = type.toByteArray() + d
                data.writeInt(d.size); data.write(td); data.writeInt(CRC32().apply { update(td) }.value.toInt())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", z)
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        /** Standalone run: StubServer [port] [user:password ...]; prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(args.firstOrNull()?.toIntOrNull() ?: 0)
            args.drop(1).forEach { s.addAccount(it.substringBefore(':'), it.substringAfter(':')) }
            println(s.baseUrl)
            Thread.currentThread().join()
        }
    }
}

/** Minimal JSON reader/writer (maps, lists, strings, numbers, booleans, null). */
object StubJson {
    fun write(v: Any?): String = StringBuilder().also { w(it, v) }.toString()

    private fun w(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> { sb.append('"'); v.forEach { c -> when {
                c == '"' || c == '\\' -> sb.append('\\').append(c)
                c == '\n' -> sb.append("\\n")
                c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c) } }; sb.append('"') }
            is Boolean, is Number -> sb.append(v.toString())
            is Map<*, *> -> { sb.append('{'); v.entries.forEachIndexed { i, e -> if (i > 0) sb.append(','); w(sb, e.key.toString()); sb.append(':'); w(sb, e.value) }; sb.append('}') }
            is Iterable<*> -> { sb.append('['); v.forEachIndexed { i, e -> if (i > 0) sb.append(','); w(sb, e) }; sb.append(']') }
            else -> w(sb, v.toString())
        }
    }

    fun parse(s: String): Any? = P(s).run { val v = value(); ws(); require(i == s.length) { "trailing data" }; v }

    private class P(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            ws()
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> { require(c == '-' || c.isDigit()) { "bad json at $i" }
                    val st = i; while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    val t = s.substring(st, i); t.toLongOrNull() ?: t.toDouble() }
            }
        }
        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++; ws()
            if (s[i] == '}') { i++; return m }
            do { ws(); val k = str(); ws(); expect(':'); m[k] = value(); ws() } while (s[i++] == ',')
            require(s[i - 1] == '}') { "bad object at $i" }; return m
        }
        fun arr(): List<Any?> {
            val l = ArrayList<Any?>(); i++; ws()
            if (s[i] == ']') { i++; return l }
            do { l.add(value()); ws() } while (s[i++] == ',')
            require(s[i - 1] == ']') { "bad array at $i" }; return l
        }
        fun expect(c: Char) { require(s[i++] == c) { "expected $c at ${i - 1}" } }
        fun lit(t: String, v: Any?): Any? { require(s.startsWith(t, i)); i += t.length; return v }
        fun str(): String {
            expect('"'); val sb = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r'); 'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
