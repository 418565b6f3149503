/*
 * Turns a capture job's IMU/depth trace into JSON and parses it back. toJsonObject writes the
 * header fields plus a samples array, with each element built by ImuDepthTraceSample.toJsonObject.
 * fromJsonString reverses this through ImuDepthTraceSample.fromJsonObject. Parsing is lenient: a
 * missing header key gets a default value instead of failing.
 */
package com.taldedex.digitizer.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * IMU/depth trace log of a capture job, serialized to and from JSON.
 */
data class ImuDepthTraceLog(
    val schemaVersion: String = "1.2.0",
    val jobId: String,
    val slug: String,
    val captureMode: CaptureMode,
    val videoStartElapsedRealtimeNs: Long,
    val samples: List<ImuDepthTraceSample>
) {
    /**
     * Build json object
     */
    fun toJsonObject(): JSONObject {
        val jsonObj = JSONObject().apply {
            put("schema_version", schemaVersion)
            put("job_id", jobId)
            put("slug", slug)
            put("capture_mode", captureMode.wireValue)
            // The parser reads this same camelCase key, so renaming it on only one side makes the
            // value read back as 0.
            put("videoStartElapsedRealtimeNs", videoStartElapsedRealtimeNs)
            // sample_count is computed from the list and fromJsonString never reads it back;
            // there, the number of samples comes from the array itself.
            put("sample_count", samples.size)

            val arr = JSONArray()
            for (sample in samples) {
                arr.put(sample.toJsonObject())
            }
            put("samples", arr)
        }
        return jsonObj
    }

    /**
     * Build json string
     */
    fun toJsonString(indentSpaces: Int = 2): String = toJsonObject().toString(indentSpaces)

    companion object {
        /**
         * Construct from json string
         */
        fun fromJsonString(rawJson: String): ImuDepthTraceLog {
            val jsonObj = JSONObject(rawJson)
            // A missing or non-array samples entry gives an empty list. Elements that are not
            // objects are skipped below, so [{...}, 5] parses to one sample.
            val arr = jsonObj.optJSONArray("samples") ?: JSONArray()
            val samples = mutableListOf<ImuDepthTraceSample>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i)
                if (item != null) {
                    samples.add(ImuDepthTraceSample.fromJsonObject(item))
                }
            }
            return ImuDepthTraceLog(
                schemaVersion = jsonObj.optString("schema_version", "1.2.0"),
                jobId = jsonObj.optString("job_id", "scan_default_job"),
                slug = jsonObj.optString("slug", "default_scan"),
                captureMode = CaptureMode.fromWireValue(jsonObj.optString("capture_mode", "VIDEO_WALKAROUND")),
                videoStartElapsedRealtimeNs = jsonObj.optLong("videoStartElapsedRealtimeNs", 0L),
                samples = samples
            )
        }
    }
}
