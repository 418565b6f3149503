/*
 * Median depth in meters, with its confidence and valid sample count.
 */
package com.taldedex.digitizer.sensor

data class RoiDepthMeasurement(
    val medianDepthMeters: Double,
    val confidence: Double,
    val validSampleCount: Int,
)
