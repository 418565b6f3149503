/*
 * Holds one immutable snapshot of live capture telemetry: device orientation, orbit position,
 * time-of-flight focus and its 8x8 depth grid, ARCore depth, two-point tape measurement, metric
 * calibration, frame quality, and WGS84 and LV95 position. Every field is a val, so any new
 * reading needs a new instance, for example one built with the data class copy.
 */
package com.taldedex.digitizer.sensor

import com.taldedex.digitizer.model.DimensionsMeters
import com.taldedex.digitizer.model.MetricCalibration
import com.taldedex.digitizer.model.MorgartenPreset
import com.taldedex.digitizer.model.OrbitRing
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.SwissLv95Coord
import com.taldedex.digitizer.model.Wgs84Coord

/**
 * The defaults describe one scene about 1.85 m away. The ToF grid is filled from 1.85f, the fused
 * distance is 1.854, ARCore reads 1.86, and the sectors match a 90-degree azimuth (90/30 = 3,
 * 90/10 = 9). Because tofGrid8x8Meters is a FloatArray, the generated equals and hashCode compare
 * it by reference, so two states whose grids hold equal values in separate arrays are unequal.
 */
data class LiveSensorTelemetryState(
    val azimuthDeg: Double = 90.0,
    val pitchDeg: Double = 0.0,
    val rollDeg: Double = 0.0,
    val currentOrbitRing: OrbitRing = OrbitRing.EYE_LEVEL,
    val currentSector12: Int = 3,
    val currentSector36: Int = 9,
    val tofFocusDiopters: Float = 0.54f,
    val lensState: Int = 0,
    val tofFocusDistanceMeters: Double = 1.85,
    val tofGrid8x8Meters: FloatArray = PixelMetricDepthEngine.default8x8TofGrid(
        1.85f,
    ),
    val tofGridNormalVariance: Double = 0.004,
    val fusedSubCentimeterDistanceMeters: Double =
        1.854,
    val multiZoneTofFusionEnabled: Boolean = true,
    val sharpnessThreshold: Double = PixelMetricDepthEngine.SHARPNESS_PRIMARY_THRESHOLD,
    val arcoreDepthMedianMeters: Double? = 1.86,
    val arcoreSessionActive: Boolean = true,
    val subjectDistanceMeters: Double = 1.85,
    val tapePointA: ScreenDepthTap? = null,
    val tapePointB: ScreenDepthTap? = null,
    val tapeMeasureMeters: Double? = null,
    val referenceDimensionMeters: Double? = null,
    val gpsVioBaselineMeters: Double? = null,
    val estimatedBoundingBox: DimensionsMeters = SubjectCategory.PROP.defaultDimensionsMeters,
    val metricCalibration: MetricCalibration = MetricCalibration(
        "tof_arcore_fused",
        0.91,
        1.85,
        1.85,
        1.86,
        null,
        null,
        1.0,
    ),
    val frameQuality: FrameQualityMetrics = FrameQualityMetrics(
        168.4,
        0.018,
        true,
        true,
        true,
        true,
        "SHARP · Laplacian 168.4 >= 120.0 · Glare 1.8%",
    ),
    val gpsWgs84: Wgs84Coord = MorgartenPreset.UNCLES_BARN.defaultWgs84,
    val swissLv95: SwissLv95Coord = MorgartenPreset.UNCLES_BARN.swissLv95,
    val hasHardwareGpsFix: Boolean = false,
    val sampleCount: Int = 0,
)
