/*
 * Carries the result of an update check: installed against remote build, APK location with
 * optional checksum, and status text.
 */
package com.taldedex.digitizer.network

data class OtaReleaseInfo(
    val currentBuild: Int,
    val remoteBuild: Int,
    val remoteVersion: String,
    val title: String,
    val apkUrl: String,
    val apkSha256: String? = null,
    val updateAvailable: Boolean,
    val sourceLabel: String,
    val statusMessage: String
)
