/*
 * Checks a server for a newer build, downloads and verifies its APK, and hands it to the system
 * installer, reporting progress and errors through one StateFlow of OtaUiState. checkForUpdate
 * stores the server's info in that state, and downloadAndInstall reads it, so a check must come
 * first. downloadAndInstall checks the URL's scheme and host, hashes the file while streaming it,
 * checks its package name, and then calls launchInstaller. When install permission is missing,
 * launchInstaller parks the file in pendingApkFile and opens settings, and onHostResumed retries
 * later. openStoreUpdatePage is a separate route that opens a store page instead.
 */
package com.example.autocallbackapp.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class OtaUpdateManager private constructor(
    private val context: Context
) {
    /**
     * Single source of UI state; each write goes through update with copy, so fields not named
     * keep their previous values.
     */
    private val _uiState = MutableStateFlow(OtaUiState())
    val uiState: StateFlow<OtaUiState> = _uiState.asStateFlow()

    /**
     * Short timeouts for the small version JSON request, so a dead server fails the check within
     * seconds.
     */
    private val apiClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Separate client with a 120-second read timeout, since the APK stream may pause far longer
     * between reads than the JSON call allows.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * File waiting for install permission: set by launchInstaller when permission is missing and
     * cleared once the installer starts. Volatile so a write on one thread is seen by
     * onHostResumed on another.
     */
    @Volatile
    private var pendingApkFile: File? = null

    companion object {
        @Volatile
        private var INSTANCE: OtaUpdateManager? = null

        /**
         * Double-checked locking: the unsynchronized read serves the common case, and the second
         * check inside synchronized stops two threads from both constructing. Only the application
         * context is kept, so each Intent started from it needs FLAG_ACTIVITY_NEW_TASK.
         */
        fun getInstance(context: Context): OtaUpdateManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OtaUpdateManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * 업데이트 여부 체크.
     * @param manual 수동 버튼 클릭 시 결과 텍스트 및 모달 노출 - 기본값 false
     */
    suspend fun checkForUpdate(baseUrlInput: String, manual: Boolean = false) {
        val baseUrl = baseUrlInput.trim()
        // A blank URL returns before any state change, so isChecking is never set and nothing
        // needs resetting.
        if (baseUrl.isBlank()) return

        // Manual checks open the modal with a progress text right away; automatic checks only set
        // isChecking, so nothing pops up unless an update is found.
        if (manual) {
            _uiState.update { it.copy(isModalOpen = true, isChecking = true, statusText = "최신 버전을 확인하는 중...", errorMessage = null) }
        } else {
            _uiState.update { it.copy(isChecking = true, errorMessage = null) }
        }

        // execute blocks, hence the IO dispatcher; update is atomic, so writing state from this
        // thread is fine.
        withContext(Dispatchers.IO) {
            try {
                val endpoint = "$baseUrl/api/app/version?channel=direct"
                val request = Request.Builder()
                    .url(endpoint)
                    .get()
                    .build()

                val response = apiClient.newCall(request).execute()
                // use closes the response on every exit, including the early return for a non-2xx
                // code.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        val msg = "버전 확인 실패 (HTTP ${resp.code})"
                        if (manual) {
                            _uiState.update { it.copy(isModalOpen = true, isChecking = false, statusText = null, errorMessage = msg) }
                        } else {
                            _uiState.update { it.copy(isChecking = false) }
                        }
                        // Automatic checks fail silently: only isChecking is cleared and no error
                        // is shown.
                        return@withContext
                    }

                    val bodyStr = resp.body?.string() ?: ""
                    // An empty or non-JSON body makes JSONObject throw, which lands in the catch
                    // below as a connection failure message.
                    val json = JSONObject(bodyStr)

                    // Missing fields fall back to defaults; versionCode defaults to 16, the same
                    // value compared below, so a response without it never counts as an update.
                    // apkUrl defaults to a relative path resolved in downloadAndInstall.
                    val latestCode = json.optInt("versionCode", 16)
                    val latestName = json.optString("versionName", "2.1.0")
                    val notes = json.optString("releaseNotes", "")
                    val forceUpdate = json.optBoolean("forceUpdate", false)
                    val storeUrl = json.optString("storeUrl", "")
                    val apkUrlStr = json.optString("apkUrl", "/api/app/apk")
                    val apkAvailable = json.optBoolean("apkAvailable", true)
                    val apkSize = json.optLong("apkSize", 0)
                    val sha256 = json.optString("apkSha256", "")
                    val updatedAt = json.optString("updatedAt", "")

                    val info = AppVersionInfo(
                        versionCode = latestCode,
                        versionName = latestName,
                        releaseNotes = notes,
                        forceUpdate = forceUpdate,
                        storeUrl = storeUrl,
                        apkUrl = apkUrlStr,
                        apkAvailable = apkAvailable,
                        apkSize = apkSize,
                        apkSha256 = sha256,
                        updatedAt = updatedAt
                    )

                    // An update needs both a code above 16 and apkAvailable; code 17 with
                    // apkAvailable false goes to the no-update branch. This branch opens the modal
                    // even for automatic checks.
                    if (latestCode > 16 && apkAvailable) {
                        _uiState.update {
                            it.copy(
                                isChecking = false,
                                info = info,
                                isModalOpen = true,
                                isUpdateAvailable = true,
                                statusText = "$latestName (현재 v2.1.0)이 준비되었습니다.",
                                errorMessage = null
                            )
                        }
                    } else {
                        if (manual) {
                            _uiState.update {
                                it.copy(
                                    isChecking = false,
                                    info = info,
                                    isModalOpen = true,
                                    isUpdateAvailable = false,
                                    statusText = "현재 최신 버전(v2.1.0)을 사용 중입니다.",
                                    errorMessage = null
                                )
                            }
                        } else {
                            // Automatic check with no update: info is still stored, but the modal
                            // is left as it was.
                            _uiState.update { it.copy(isChecking = false, info = info, isUpdateAvailable = false) }
                        }
                    }
                }
            } catch (e: Exception) {
                // Network, timeout and JSON parse errors all end here; with no localized message,
                // the fixed fallback text is shown.
                val errMsg = "업데이트 서버 연결 실패: ${e.localizedMessage ?: "네트워크 확인"}"
                if (manual) {
                    _uiState.update { it.copy(isModalOpen = true, isChecking = false, statusText = null, errorMessage = errMsg) }
                } else {
                    _uiState.update { it.copy(isChecking = false) }
                }
            }
        }
    }

    /**
     * APK 다운로드 → SHA-256 검증 → 패키지 검증 → 팝업 구동
     */
    suspend fun downloadAndInstall(baseUrlInput: String) {
        // Needs info from an earlier checkForUpdate; without it the call returns with no state
        // change.
        val info = _uiState.value.info ?: return
        val baseUrl = baseUrlInput.trim()
        
        // 1. 보안: TLS 필수 및 신뢰 호스트 검사
        val baseUri = baseUrl.toUri()
        // An absolute URL from the server is used as given; a relative path is appended to the
        // trimmed base, so an https base plus the default path stays on the same host.
        val absoluteUrl = if (info.apkUrl.startsWith("http")) info.apkUrl else "$baseUrl${info.apkUrl}"
        val tlsUri = absoluteUrl.toUri()

        // An absolute http URL fails the scheme test, and an absolute https URL on another host
        // fails the host test; both stop here before any download state is set.
        if (!tlsUri.scheme.equals("https", ignoreCase = true) || !tlsUri.host.equals(baseUri.host, ignoreCase = true)) {
            _uiState.update {
                it.copy(
                    isDownloading = false,
                    errorMessage = "신뢰할 수 없는 업데이트 URL입니다. (허용 호스트 불일치)",
                    statusText = null
                )
            }
            return
        }

        // Progress is reset before the network call so a previous run's value does not show.
        _uiState.update { it.copy(isDownloading = true, downloadProgress = 0, statusText = "", errorMessage = null) }

        // Every failure path inside yields null, and the elvis return at the end then leaves the
        // method, so only a verified file reaches launchInstaller.
        val downloadedFile = withContext<File?>(Dispatchers.IO) {
            try {
                val updatesDir = File(context.cacheDir, "")
                updatesDir.mkdirs()
                // File name carries the version code; any leftover copy from an earlier attempt is
                // deleted first.
                val apkFile = File(updatesDir, "unified-update-${info.versionCode}.apk")
                if (apkFile.exists()) apkFile.delete()

                val request = Request.Builder()
                    .url(absoluteUrl)
                    .get()
                    .build()

                val response = downloadClient.newCall(request).execute()
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        _uiState.update {
                            it.copy(
                                isDownloading = false,
                                errorMessage = "APK 다운로드 실패 (HTTP ${resp.code})",
                                statusText = null
                            )
                        }
                        return@withContext null
                    }

                    val body = resp.body
                    if (body == null) {
                        _uiState.update { it.copy(isDownloading = false, errorMessage = "응답 본문이 비어 있습니다.", statusText = null) }
                        return@withContext null
                    }

                    val contentLength = body.contentLength()
                    var downloadedSize = 0L
                    val buffer = ByteArray(16384)
                    var bytesRead: Int

                    // Hashing while streaming means the file is read once, and the digest covers
                    // exactly the bytes written.
                    val messageDigest = MessageDigest.getInstance("SHA-256")

                    body.byteStream().use { input ->
                        FileOutputStream(apkFile).use { output ->
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                messageDigest.update(buffer, 0, bytesRead)
                                downloadedSize += bytesRead

                                // contentLength is -1 when the server sends no length; then no
                                // progress updates happen until completion sets 100. Example:
                                // 4,000,000 of 16,000,000 bytes gives 400,000,000 / 16,000,000 =
                                // 25; multiplying first keeps integer precision, and Long holds
                                // the product.
                                if (contentLength > 0) {
                                    val prog = ((downloadedSize * 100) / contentLength).toInt()
                                    _uiState.update { it.copy(downloadProgress = prog.coerceIn(0, 100)) }
                                }
                            }
                            output.flush()
                        }
                    }

                    // 2. 보안: 서버가 제공한 SHA-256과 다운로드된 APK 무결성 일치 검증
                    val digestBytes = messageDigest.digest()
                    // Two lowercase hex digits per byte, 64 characters in all; the expected value
                    // is trimmed and lowercased so uppercase hex from the server still matches.
                    val digestHex = digestBytes.joinToString("") { b -> "%02x".format(b) }
                    // A blank expected hash fails the check rather than skipping it, and isEqual
                    // returns false on differing lengths, so a truncated hash is refused too. The
                    // file is deleted before reporting.
                    if (info.apkSha256.isBlank() || !MessageDigest.isEqual(
                            digestHex.toByteArray(Charsets.US_ASCII),
                            info.apkSha256.trim().lowercase().toByteArray(Charsets.US_ASCII)
                        )
                    ) {
                        apkFile.delete()
                        _uiState.update {
                            it.copy(
                                isDownloading = false,
                                errorMessage = "APK 무결성 검증(SHA-256) 실패로 설치를 중단했습니다.",
                                statusText = null
                            )
                        }
                        return@withContext null
                    }

                    // 3. 보안: 다운로드된 APK 내 Package Name 검증 검사 (공격자의 조작 APK 설치 방어)
                    val pkgInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
                    if (pkgInfo == null || pkgInfo.packageName != context.packageName) {
                        apkFile.delete()
                        _uiState.update {
                            it.copy(
                                isDownloading = false,
                                errorMessage = "APK 패키지명이 현재 앱과 일치하지 않아 설치를 중단했습니다.",
                                statusText = null
                            )
                        }
                        return@withContext null
                    }

                    apkFile
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isDownloading = false,
                        errorMessage = "다운로드 오류: ${e.localizedMessage ?: "네트워크 확인"}",
                        statusText = null
                    )
                }
                null
            }
        } ?: return

        // Reached only with a verified file; progress is forced to 100 because unknown-length
        // downloads never updated it.
        _uiState.update {
            it.copy(
                isDownloading = false,
                downloadProgress = 100,
                statusText = "다운로드 완료! 설치 화면을 실행합니다."
            )
        }

        // 4. 검증 완료 후 설치 프롬프트 호출
        launchInstaller(downloadedFile)
    }

    /**
     * 설치 권한 체크 및 인텐트 호출.
     * (권한 미승인 시 설정 창 연결 후 해당 APK 파일 보관)
     */
    fun launchInstaller(apkFile: File) {
        // Without this permission the install cannot proceed, so the file is parked in
        // pendingApkFile and this package's unknown-sources settings screen is opened instead.
        val canInstall = context.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            pendingApkFile = apkFile
            _uiState.update { it.copy(statusText = "'출처를 알 수 없는 앱 설치' 권한을 허용한 뒤 뒤로 돌아오면 자동으로 설치됩니다.") }
            
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = "package:${context.packageName}".toUri()
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            return
        }

        try {
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file's directory; the catch turns that into an error message.
            val authority = "${context.packageName}.fileprovider"
            val contentUri = FileProvider.getUriForFile(context, authority, apkFile)
            
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // Read permission on the content URI lets the installer open a file held in this
                // app's private cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(installIntent)
            // Cleared only after startActivity succeeds, so a failed launch leaves any parked file
            // in place for onHostResumed.
            pendingApkFile = null
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = "설치기 실행 실패: ${e.localizedMessage}") }
        }
    }

    fun openStoreUpdatePage(storeUrl: String) {
        // A blank store URL falls back to a fixed store deep link, with the web page as the second
        // try.
        val primaryUrl = storeUrl.trim().ifBlank { "onestore://common/product/0001014832" }
        val fallbackUrl = "https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=0001014832"

        // Avoids opening the same URL twice when the caller already passed the web address.
        val urlsToTry = if (primaryUrl == fallbackUrl) listOf(fallbackUrl) else listOf(primaryUrl, fallbackUrl)

        for (url in urlsToTry) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // startActivity throws when no app handles the URI, such as when the store app is
                // absent; the loop then tries the next URL, and the first one that opens ends the
                // method.
                context.startActivity(intent)
                return
            } catch (_: Exception) {
                // 다음 URL 시도
            }
        }

        // Reached only when no URL could be opened.
        _uiState.update { it.copy(errorMessage = "원스토어 앱 또는 브라우저를 열 수 없습니다. 원스토어에서 '내폰S'를 검색해 업데이트해 주세요.") }
    }

    // 설치 권한 부여 직후 onResume 시 연동
    fun onHostResumed() {
        // Retries only if permission is now granted and the parked file still exists; otherwise it
        // stays parked for the next resume.
        pendingApkFile?.let { file ->
            if (context.packageManager.canRequestPackageInstalls() && file.exists()) {
                launchInstaller(file)
            }
        }
    }

    fun dismissModal() {
        // Closing is ignored while a download runs, so progress stays visible until it finishes or
        // fails.
        if (!_uiState.value.isDownloading) {
            _uiState.update { it.copy(isModalOpen = false) }
        }
    }
}
