package com.example.autocallbackapp.service

/** Reply of the hub's /api/app/version, as parsed by OtaUpdateManager.checkForUpdate. */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val storeUrl: String,
    val apkUrl: String,
    val apkAvailable: Boolean,
    val apkSize: Long,
    val apkSha256: String,
    val updatedAt: String
)
