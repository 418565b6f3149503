package com.taldedex.digitizer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.taldedex.digitizer.model.ScanJobRequest
import com.taldedex.digitizer.model.UxState1315
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.network.RelaySubmissionResult

/**
 * Submits the scan job through the relay client, records the result and the offline queue count,
 * and sets the UX state to IDLE on success or FAILED otherwise.
 */
internal suspend fun submitScanJob(
  relayClient: DualPathRelayClient,
  request: ScanJobRequest,
  lastRelayResult: MutableState<RelaySubmissionResult?>,
  offlineQueuedCountState: MutableIntState,
  uxState: MutableState<UxState1315>
) {
  val result = relayClient.submitScanJob(request)
  lastRelayResult.value = result
  // This is read after the submit, so the count includes any change the submit made to the queue.
  offlineQueuedCountState.intValue = relayClient.getOfflineQueuedCount()
  // Any result that is not ok ends in FAILED.
  uxState.value = if (result.ok) UxState1315.IDLE else UxState1315.FAILED
}
