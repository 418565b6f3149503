package com.taldedex.digitizer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.taldedex.digitizer.BuildConfig
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.network.OtaReleaseInfo

/**
 * OTA self-update: checks for the latest release, downloads the APK (with the manifest SHA-256)
 * into the cache and launches the system installer.
 * Falls back to opening the APK URL in a browser if the download or install launch fails.
 */
internal suspend fun launchOtaSelfUpdate(
  relayClient: DualPathRelayClient,
  context: Context,
  otaStatusLine: MutableState<String>,
  otaReleaseState: MutableState<OtaReleaseInfo?>
) {
  otaStatusLine.value = "Checking & pulling latest OTA APK from relay-pi / scan.example…"
  DigitizerDiagnosticsLog.append("OTA", "Manual OTA check & APK pull triggered by user")
  val release = relayClient.checkOtaUpdate(BuildConfig.BUILD_NUMBER)
  otaReleaseState.value = release
  val apkFile = relayClient.downloadOtaApkToCache(
    context.cacheDir,
    release.apkUrl,
    release.apkSha256
  )
  if (apkFile != null && apkFile.exists()) {
    otaStatusLine.value = "Downloaded verified APK (${apkFile.length() / 1024} KB) · Launching Android PackageInstaller…"
    runCatching {
      // The authority must match the app's declared FileProvider; otherwise this throws and the
      // browser fallback below runs.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the context may not be an Activity, and read permission lets
        // the installer open the cached file.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(intent)
    }.onFailure {
      // Fallback: open the APK URL in a browser if the installer could not be launched
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Failures here are swallowed, leaving the status line at its last message.
      runCatching { context.startActivity(intent) }
    }
  } else {
    // A null result and a missing file both lead here.
    otaStatusLine.value = "${release.statusMessage} · Opening OTA release URL in browser…"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { context.startActivity(intent) }
  }
}
