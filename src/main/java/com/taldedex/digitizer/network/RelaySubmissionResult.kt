/*
 * Describes one relay submission's outcome: route and endpoint used, HTTP status, job details and
 * count queued locally.
 */
package com.taldedex.digitizer.network

data class RelaySubmissionResult(
    val ok: Boolean,
    val route: RelayRoute,
    val endpointUrl: String,
    val httpStatus: Int,
    val jobId: String,
    val jobStatus: String,
    val message: String,
    val queuedLocallyCount: Int = 0
)
