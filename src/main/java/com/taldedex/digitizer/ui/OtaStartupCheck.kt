package com.taldedex.digitizer.ui

import androidx.compose.runtime.MutableState

import com.taldedex.digitizer.BuildConfig
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.network.OtaReleaseInfo

/**
 * Launch-time OTA check: stores the fetched release info and its status message,
 * and shows the update banner when an update is available.
 */
internal suspend fun otaStartupCheck(
  relayClient: DualPathRelayClient,
  otaReleaseState: MutableState<OtaReleaseInfo?>,
  otaStatusLine: MutableState<String>,
  showUpdateBanner: MutableState<Boolean>
) {
  val ota = relayClient.checkOtaUpdate(BuildConfig.BUILD_NUMBER)
  // The release is stored even when no update is available, so the UI always reflects the latest
  // check.
  otaReleaseState.value = ota
  otaStatusLine.value = ota.statusMessage
  // The banner is only ever set here, never cleared, so a later check without an update leaves it
  // showing.
  if (ota.updateAvailable) showUpdateBanner.value = true
}
