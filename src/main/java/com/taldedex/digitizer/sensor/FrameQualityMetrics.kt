/*
 * Holds a frame's sharpness and glare figures, a pass flag for each gate, an overall pass flag and
 * a message.
 */
package com.taldedex.digitizer.sensor

data class FrameQualityMetrics(
    val laplacianVariance: Double,
    val glareRatio: Double,
    val passedSharpnessPrimary: Boolean,
    val passedSharpnessFallback: Boolean,
    val passedGlareGate: Boolean,
    val passedAll: Boolean,
    val diagnosticMessage: String,
)
