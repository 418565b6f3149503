/*
 * Holds the distance readings behind one metric scale estimate and writes them out as a JSON
 * object whose keys are fixed snake_case names, some unlike the property names (metricSource
 * becomes primary_source, metricScaleMultiplier becomes scale_factor_applied).
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class MetricCalibration(
    val metricSource: String,
    val calibrationConfidence: Double,
    val subjectDistanceM: Double,
    val tofFocusDistanceM: Double,
    val arcoreDepthMedianM: Double?,
    val tapeMeasureM: Double?,
    val referenceDimensionM: Double?,
    val metricScaleMultiplier: Double = 1.0
) {
    /**
     * Writes every key on each call. Absent optional readings become JSONObject.NULL rather than
     * being left out, so readers can count on all eight keys. Confidence and the subject, ToF and
     * ARCore distances go through round2, while the tape, reference and scale values go through
     * round3.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("primary_source", metricSource)
        put("confidence", SwissLv95Converter.round2(calibrationConfidence))
        put("subject_distance_m", SwissLv95Converter.round2(subjectDistanceM))
        put("tof_focus_distance_m", SwissLv95Converter.round2(tofFocusDistanceM))
        if (arcoreDepthMedianM != null) put("arcore_depth_median_m", SwissLv95Converter.round2(arcoreDepthMedianM))
        else put("arcore_depth_median_m", JSONObject.NULL)
        if (tapeMeasureM != null) put("tape_measure_m", SwissLv95Converter.round3(tapeMeasureM))
        else put("tape_measure_m", JSONObject.NULL)
        if (referenceDimensionM != null) put("reference_dimension_m", SwissLv95Converter.round3(referenceDimensionM))
        else put("reference_dimension_m", JSONObject.NULL)
        put("scale_factor_applied", SwissLv95Converter.round3(metricScaleMultiplier))
    }
}
