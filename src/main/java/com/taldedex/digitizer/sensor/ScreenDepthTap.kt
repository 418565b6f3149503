/*
 * Pixel position and depth in meters, plus normalized coordinates that default to 0.5.
 */
package com.taldedex.digitizer.sensor

data class ScreenDepthTap(
    val uPx: Double,
    val vPx: Double,
    val depthMeters: Double,
    val normalizedX: Float = 0.5f,
    val normalizedY: Float = 0.5f,
)
