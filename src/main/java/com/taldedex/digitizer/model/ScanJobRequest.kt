/*
 * Describes one scan job as sent onward, and serializes it into a JSON object with snake_case
 * keys. Nested values such as dimensions, calibration, placement and the trace each supply their
 * own JSON objects; toJsonString pretty-prints the result.
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class ScanJobRequest(
    val schemaVersion: String = "1.2.0",
    val jobId: String,
    val slug: String,
    val category: SubjectCategory,
    val captureMode: CaptureMode,
    val createdAtIso: String,
    val biometricConsentGranted: Boolean,
    val dimensionsMeters: DimensionsMeters,
    val metricCalibration: MetricCalibration,
    val placement: PlacementPayload,
    val imuDepthTrace: ImuDepthTraceLog,
    val objectTitle: String = slug,
    val objectDescription: String = "",
    val capturedPhotoCount: Int = 1,
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("schema_version", schemaVersion)
        put("job_id", jobId)
        put("slug", slug)
        // The slug default applies only when the argument is left out, so a caller passing an
        // empty or blank title still gets the slug here; title and description both pass through
        // sanitizePrompt.
        put("title", DigitizerValidation.sanitizePrompt(objectTitle.ifBlank { slug }))
        put("description", DigitizerValidation.sanitizePrompt(objectDescription))
        // Counts below one are sent as 1, for example 0 or -2.
        put("captured_photo_count", capturedPhotoCount.coerceAtLeast(1))
        put("category", category.wireValue)
        put("capture_mode", captureMode.wireValue)
        put("created_at", createdAtIso)
        put("biometric_consent", biometricConsentGranted)
        put("dimensions_m", dimensionsMeters.toJsonObject())
        put("metric_calibration", metricCalibration.toJsonObject())
        // The pivot is fixed and not taken from any field.
        put("pivot", "bottom_center")
        put("placement", placement.toJsonObject())
        put("imu_depth_trace", imuDepthTrace.toJsonObject())
    }

    fun toJsonString(indentSpaces: Int = 2): String = toJsonObject().toString(indentSpaces)
}
