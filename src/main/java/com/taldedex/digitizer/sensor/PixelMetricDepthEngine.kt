/*
 * Turns camera focus distance, an 8x8 depth zone grid, ARCore depth medians, screen taps, a
 * reference length and the orbit sweep from the rotation-vector sensor into a live metric
 * calibration, subject distance and bounding box, all held in one StateFlow. The companion
 * functions are pure calculators. The instance methods write each new input into the telemetry
 * state, and most then call recomputeMetricCalibration, which reads the latest snapshot, fuses
 * grid, focus and ARCore depth, picks a calibration source, and writes back the calibration and
 * the box. Orientation updates also track the azimuth span seen so far, and while a trace session
 * runs they append timestamped samples. A CameraX analyzer scores sharpness and glare from the Y
 * plane into the same state. beginTraceSession resets the span and samples, and
 * buildImuDepthTraceLog packages whatever samples were collected.
 */
package com.taldedex.digitizer.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.camera.core.ImageAnalysis
import com.taldedex.digitizer.model.CaptureMode
import com.taldedex.digitizer.model.DimensionsMeters
import com.taldedex.digitizer.model.ImuDepthTraceLog
import com.taldedex.digitizer.model.ImuDepthTraceSample
import com.taldedex.digitizer.model.MetricCalibration
import com.taldedex.digitizer.model.MorgartenPreset
import com.taldedex.digitizer.model.OrbitRing
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.SwissLv95Converter
import com.taldedex.digitizer.model.SwissLv95Converter.round2
import com.taldedex.digitizer.model.SwissLv95Converter.round3
import com.taldedex.digitizer.model.Wgs84Coord
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * With a null context there is no SensorManager, so startImuSensors and stopImuSensors do nothing,
 * and orientation arrives only through direct calls to onImuOrientationUpdate.
 */
class PixelMetricDepthEngine(context: Context? = null) : SensorEventListener {

    // --- Quality Gates Thresholds ---
    companion object {
        /**
         * The primary threshold is the default gate in evaluateLuminanceQuality. The fallback
         * threshold only sets passedSharpnessFallback and never decides acceptance.
         */
        const val SHARPNESS_PRIMARY_THRESHOLD = 120.0
        const val SHARPNESS_FALLBACK_THRESHOLD = 80.0
        const val GLARE_MAX_RATIO = 0.08 // Max 8% pixels > 250 luminance (specular glare)
        const val MIN_FOCUS_DIOPTERS = 0.05f // 0.05 D = 20m focus distance
        const val MAX_FOCUS_DISTANCE_M = 20.0
        const val MIN_FOCUS_DISTANCE_M = 0.1 // 10cm ultra-close focus

        /** Monotonic session anchor; falls back to System.nanoTime(). */
        fun safeElapsedRealtimeNanos(): Long {
            // If the Android clock call throws or returns a non-positive value, JVM nanoTime is
            // used instead. The two clocks have different origins, so timestamps taken from each
            // cannot be compared.
            return try {
                val elapsed = android.os.SystemClock.elapsedRealtimeNanos()
                if (elapsed > 0L) elapsed else System.nanoTime()
            } catch (_: Throwable) {
                System.nanoTime()
            }
        }

        /**
         * Synthesized 8x8 depth zone grid around a base distance, with a slight radial falloff.
         * Values in meters, row-major [row * 8 + col].
         */
        fun default8x8TofGrid(baseDistanceMeters: Float = 1.85f): FloatArray {
            // Each zone adds 0.004 m per unit of Manhattan distance from the grid centre (3.5,
            // 3.5). With the 1.85 m default, the four centre zones are 1.854 m and each corner is
            // 1.878 m.
            val base = baseDistanceMeters.coerceIn(0.1f, 8.0f)
            return FloatArray(64) { index ->
                val row = index / 8
                val col = index % 8
                val radial = abs(row - 3.5f) + abs(col - 3.5f)
                val falloff = radial * 0.004f
                (base + falloff).coerceIn(0.1f, 8.0f)
            }
        }

        /**
         * Multi-zone 8x8 ToF + ARCore fusion: weighted grid, normal variance
         * proxy, and sub-centimeter surface distance.
         */
        fun fuseMultiZone8x8TofAndArCore(
            tofGrid64Meters: FloatArray,
            camera2FocusDistanceMeters: Double,
            arcoreDepthMedianMeters: Double?
        ): MultiZoneTofGridResult {
            // Indices beyond the input length take the camera focus distance. NaN and infinite
            // values become 0, which falls outside 0.1–8 m, so those zones are excluded below.
            val grid = FloatArray(64) { index ->
                val raw = tofGrid64Meters.getOrElse(index) { camera2FocusDistanceMeters.toFloat() }
                if (raw.isNaN() || raw.isInfinite()) 0f else raw
            }
            var centerSum = 0.0
            var centerCount = 0
            var peripherySum = 0.0
            var peripheryCount = 0
            var validZones = 0
            for (row in 0 until 8) {
                for (col in 0 until 8) {
                    val value = grid[row * 8 + col].toDouble()
                    // Zones outside 0.1–8 m, including zeros from bad input, count neither as
                    // valid nor toward either mean.
                    if (value !in 0.1..8.0) continue
                    validZones++
                    val isCenter = row in 2..5 && col in 2..5
                    if (isCenter) {
                        centerSum += value
                        centerCount++
                    } else {
                        peripherySum += value
                        peripheryCount++
                    }
                }
            }
            val cameraFallback = camera2FocusDistanceMeters.coerceIn(MIN_FOCUS_DISTANCE_M, MAX_FOCUS_DISTANCE_M)
            // With no valid centre zone the clamped camera focus distance stands in. With no valid
            // periphery zone, the centre mean stands in.
            val centerMean = if (centerCount > 0) centerSum / centerCount else cameraFallback
            val peripheryMean = if (peripheryCount > 0) peripherySum / peripheryCount else centerMean
            // For example, a centre mean of 1.0 m and a periphery mean of 2.0 m give 1.0·0.72 +
            // 2.0·0.28 = 1.28 m.
            val centerWeightedDepth = if (validZones > 0) {
                // Center zones dominate; periphery blends in.
                (centerMean * 0.72 + peripheryMean * 0.28)
            } else {
                cameraFallback
            }

            // Forward differences to the right and downward neighbours over the top-left 7x7 zones
            // give the mean squared gradient magnitude, not a spread about a mean. A flat grid
            // gives 0, and the synthetic default grid (steps of 0.004 m) gives 0.000032, which
            // rounds to 0.0.
            var varianceAccum = 0.0
            var varianceCount = 0
            for (row in 0 until 7) {
                for (col in 0 until 7) {
                    val z0 = grid[row * 8 + col].toDouble()
                    val z1 = grid[row * 8 + (col + 1)].toDouble()
                    val z2 = grid[(row + 1) * 8 + col].toDouble()
                    if (z0 !in 0.1..8.0 || z1 !in 0.1..8.0 || z2 !in 0.1..8.0) continue
                    val gx = z1 - z0
                    val gy = z2 - z0
                    varianceAccum += (gx * gx) + (gy * gy)
                    varianceCount++
                }
            }
            val surfaceNormalVariance = if (varianceCount > 0) {
                round3(varianceAccum / varianceCount)
            } else {
                0.0
            }

            // An ARCore median outside 0.1–8 m is treated as absent.
            val arCoreNorm = arcoreDepthMedianMeters?.takeIf { it in 0.1..8.0 }
            // For example, ARCore 1.0 m, centre-weighted 1.2 m and camera 1.5 m give 0.5 + 0.42 +
            // 0.225 = 1.145 m. With no valid zones and no ARCore, only the clamped camera distance
            // remains.
            val fusedDepth = when {
                arCoreNorm != null && validZones > 0 ->
                    round3((arCoreNorm * 0.50 + centerWeightedDepth * 0.35 + cameraFallback * 0.15))
                validZones > 0 ->
                    round3(centerWeightedDepth * 0.75 + cameraFallback * 0.25)
                arCoreNorm != null ->
                    round3(arCoreNorm * 0.65 + cameraFallback * 0.35)
                else -> round3(cameraFallback)
            }

            // With all 64 zones valid and ARCore within 8 cm of the centre-weighted depth,
            // confidence is 0.92 + 0.06 = 0.98. Without that agreement it is 0.86 + 0.05 = 0.91.
            // Below 32 valid zones it is 0.80.
            val coverage = validZones / 64.0
            val zoneConfidence = when {
                arCoreNorm != null && validZones >= 32 &&
                    abs(arCoreNorm - centerWeightedDepth) <= 0.08 ->
                    round2(0.92 + coverage * 0.06)
                validZones >= 32 -> round2(0.86 + coverage * 0.05)
                else -> 0.80
            }

            return MultiZoneTofGridResult(
                zonesMeters = grid,
                centerWeightedDepthMeters = round3(centerWeightedDepth),
                fusedSubCentimeterDistanceMeters = fusedDepth,
                surfaceNormalVariance = surfaceNormalVariance,
                validZoneCount = validZones,
                confidence = zoneConfidence
            )
        }

        /**
         * Converts Camera2 LENS_FOCUS_DISTANCE diopters to meters distance.
         * D = 1 / distance_meters -> distance_meters = 1 / D.
         */
        fun dioptersToFocusDistanceMeters(diopters: Float): Double {
            // NaN or infinite input maps to the far limit of 20 m.
            if (diopters.isNaN() || diopters.isInfinite()) return MAX_FOCUS_DISTANCE_M
            // Zero or negative diopters are raised to 0.05, giving 20 m. For example, 0.54 D gives
            // 1/0.54 = 1.852, which rounds to 1.85 m. 20 D gives 0.05 m, which is clamped up to
            // 0.1 m.
            val safeDiopters = maxOf(diopters, MIN_FOCUS_DIOPTERS).toDouble()
            val distance = 1.0 / safeDiopters
            return round2(distance.coerceIn(MIN_FOCUS_DISTANCE_M, MAX_FOCUS_DISTANCE_M))
        }

        /**
         * Median depth in meters from a millimeter grid.
         * Samples outside [validMinMm, validMaxMm] are dropped before median extraction.
         */
        fun extractRoiMedianDepthMeters(
            millimeterGrid: IntArray,
            validMinMm: Int = 100,
            validMaxMm: Int = 8000
        ): RoiDepthMeasurement? {
            // Returns null for an empty grid or when no sample falls in range. An even count
            // averages the two middle values.
            if (millimeterGrid.isEmpty()) return null
            val validMm = millimeterGrid.asSequence()
                .filter { it in validMinMm..validMaxMm }
                .sorted()
                .toList()
            if (validMm.isEmpty()) return null
            val mid = validMm.size / 2
            val medianMm = if (validMm.size % 2 == 1) {
                validMm[mid].toDouble()
            } else {
                (validMm[mid - 1] + validMm[mid]) / 2.0
            }
            // Confidence is the in-range share of all samples. For example, [50, 1200, 1500, 9000]
            // keeps 1200 and 1500, giving a median of 1.35 m at confidence 0.5.
            val confidence = (validMm.size.toDouble() / millimeterGrid.size).coerceIn(0.0, 1.0)
            return RoiDepthMeasurement(
                medianDepthMeters = round3(medianMm / 1000.0),
                confidence = round2(confidence),
                validSampleCount = validMm.size
            )
        }

        /**
         * Extracts the median of the central quarter ROI from a DEPTH16 uint16 buffer.
         * Lower 13 bits encode depth in millimeters.
         */
        fun extractDepth16BufferMedianMeters(
            depth16Words: ShortArray,
            width: Int,
            height: Int
        ): RoiDepthMeasurement? {
            // The region is a quarter of the width by a quarter of the height, centred, and never
            // smaller than 1x1. A 640x480 frame gives 160x120 starting at (240, 180). Indexing
            // assumes rows are packed with a stride equal to width.
            if (depth16Words.isEmpty() || width <= 0 || height <= 0) return null
            val roiW = max(1, width / 4)
            val roiH = max(1, height / 4)
            val startX = (width - roiW) / 2
            val startY = (height - roiH) / 2
            val millimeterValues = ArrayList<Int>(roiW * roiH)
            for (y in startY until startY + roiH) {
                for (x in startX until startX + roiW) {
                    val idx = y * width + x
                    if (idx !in depth16Words.indices) continue
                    // The word is read as unsigned. The mask keeps the low 13 bits (at most 8191
                    // mm) and drops the top three.
                    val raw = depth16Words[idx].toInt() and 0xFFFF
                    val depthMm = raw and 0x1FFF
                    if (depthMm in 100..8000) millimeterValues.add(depthMm)
                }
            }
            // Only in-range values reach this call, so any non-null result reports confidence 1.0.
            return extractRoiMedianDepthMeters(millimeterValues.toIntArray())
        }

        /**
         * VIO/GPS chord baseline for orbital arc calculation.
         * chord_b = 2d·sin(Δθ/2).
         */
        fun computeOrbitChordBaselineMeters(
            subjectDistanceMeters: Double,
            angularSweepDeg: Double
        ): Double {
            // Distance is held to 0.1–100 m and the sweep to 5–180°. For example, 2 m and 90° give
            // 2·2·sin 45° = 2.83 m. Results below 0.1 m are raised to 0.1 m.
            val d = subjectDistanceMeters.coerceIn(MIN_FOCUS_DISTANCE_M, 100.0)
            val thetaRad = angularSweepDeg.coerceIn(5.0, 180.0) * Math.PI / 180.0
            val chord = d * 2.0 * sin(thetaRad / 2.0)
            return round2(chord.coerceAtLeast(0.1))
        }

        /**
         * Inverse pinhole unprojection:
         * U = (u - cx)d / fx, V = (v - cy)d / fy, W = d.
         */
        fun unprojectScreenPointTo3D(
            uPx: Double,
            vPx: Double,
            depthMeters: Double,
            intrinsics: CameraIntrinsics = CameraIntrinsics()
        ): Point3D {
            // Focal lengths below 1 px are raised to 1, which keeps the division finite. Depth is
            // held to 0.05–100 m. For example, u = 1060, cx = 960, d = 2 and fx = 1000 give U =
            // 0.2 m.
            val fx = intrinsics.fx.coerceAtLeast(1.0)
            val fy = intrinsics.fy.coerceAtLeast(1.0)
            val d = depthMeters.coerceIn(0.05, 100.0)
            val u = ((uPx - intrinsics.cx) * d) / fx
            val v = ((vPx - intrinsics.cy) * d) / fy
            return Point3D(x = u, y = v, z = d)
        }

        /**
         * 2-point AR tape-measure:
         * D = sqrt((U2-U1)^2 + (V2-V1)^2 + (W2-W1)^2).
         */
        fun computeTapeMeasureDistanceMeters(
            pointA: ScreenDepthTap,
            pointB: ScreenDepthTap,
            intrinsics: CameraIntrinsics = CameraIntrinsics()
        ): Double {
            // Each tap is unprojected with its own stored depth, so a change in subject distance
            // between taps adds a W component to the distance.
            val p1 = unprojectScreenPointTo3D(pointA.uPx, pointA.vPx, pointA.depthMeters, intrinsics)
            val p2 = unprojectScreenPointTo3D(pointB.uPx, pointB.vPx, pointB.depthMeters, intrinsics)
            return round3(p1.distanceTo(p2))
        }

        /**
         * Fuses optical + spatial sources into one metric calibration.
         */
        fun fuseMetricCalibration(
            category: SubjectCategory,
            tofFocusDistanceMeters: Double,
            arcoreDepthMedianMeters: Double?,
            tapeMeasureMeters: Double?,
            referenceDimensionMeters: Double?,
            gpsVioBaselineMeters: Double? = null
        ): MetricCalibration {
            // Each optional input is dropped to null when outside its accepted range, so an
            // out-of-range value behaves exactly like a missing one.
            val fusedSubject = tofFocusDistanceMeters.coerceIn(MIN_FOCUS_DISTANCE_M, MAX_FOCUS_DISTANCE_M)
            val vioBaseline = gpsVioBaselineMeters?.takeIf { it in 0.5..200.0 }
            val arCoreNorm = arcoreDepthMedianMeters?.takeIf { it in 0.2..8.0 }
            val tape = tapeMeasureMeters?.takeIf { it in 0.2..8.0 }
            val reference = referenceDimensionMeters?.takeIf { it in 0.05..200.0 }

            // When ARCore and the focus distance both lie in 0.2–8 m, ARCore gets 65%. For
            // example, ARCore 1.0 m and focus 2.0 m give 0.65 + 0.70 = 1.35 m.
            val blendedSubjectDistanceM = when {
                arCoreNorm != null && fusedSubject in 0.2..8.0 ->
                    round2(arCoreNorm * 0.65 + fusedSubject * 0.35)
                arCoreNorm != null -> round2(arCoreNorm)
                else -> round2(fusedSubject)
            }

            val categoryPriorM = category.defaultExtentMeters
            // Sources are tried in a fixed priority: reference length, then tape measure, then
            // fused depth, then orbit baseline, then the category prior. Confidence falls from 1.0
            // to 0.5 along that order.
            return when {
                reference != null -> {
                    // The scale divides the reference by the tape length when present, otherwise
                    // by the category prior, never by less than 0.05. For example, a 0.5 m
                    // reference against a 0.4 m tape gives 1.25.
                    val scale = round3(reference / max(0.05, tape ?: categoryPriorM))
                    MetricCalibration(
                        metricSource = "reference_dimension_lock",
                        calibrationConfidence = 1.0,
                        subjectDistanceM = blendedSubjectDistanceM,
                        tofFocusDistanceM = fusedSubject,
                        arcoreDepthMedianM = arCoreNorm,
                        tapeMeasureM = tape,
                        referenceDimensionM = reference,
                        metricScaleMultiplier = scale
                    )
                }
                tape != null -> {
                    // The scale is the tape length over the category prior. With a prior of 0.5 m,
                    // a 0.75 m tape would give 1.5.
                    val scale = round3(tape / max(0.05, categoryPriorM))
                    MetricCalibration(
                        metricSource = "ar_tape_measure_2pt",
                        calibrationConfidence = 0.92,
                        subjectDistanceM = blendedSubjectDistanceM,
                        tofFocusDistanceM = fusedSubject,
                        arcoreDepthMedianM = arCoreNorm,
                        tapeMeasureM = tape,
                        referenceDimensionM = null,
                        metricScaleMultiplier = scale
                    )
                }
                (arCoreNorm != null || (fusedSubject in 0.2..8.0 && category != SubjectCategory.BUILDING)) &&
                    blendedSubjectDistanceM in 0.2..8.0 -> {
                    // This branch runs when ARCore depth is present, or when the focus distance is
                    // in 0.2–8 m for a non-building. The blended distance must also lie in 0.2–8
                    // m. Confidence is 0.91 when ARCore and the focus distance differ by at most
                    // 15% of ARCore (2.0 vs 2.2 m gives 0.10) and 0.85 otherwise.
                    val conf = when {
                        arCoreNorm != null ->
                            if (abs(arCoreNorm - fusedSubject) / max(0.2, arCoreNorm) <= 0.15) 0.91 else 0.85
                        else -> 0.85
                    }
                    MetricCalibration(
                        metricSource = "tof_arcore_fused",
                        calibrationConfidence = conf,
                        subjectDistanceM = blendedSubjectDistanceM,
                        tofFocusDistanceM = fusedSubject,
                        arcoreDepthMedianM = arCoreNorm,
                        tapeMeasureM = null,
                        referenceDimensionM = null,
                        metricScaleMultiplier = 1.0
                    )
                }
                // The orbit chord is used only for buildings or subjects beyond 8 m. Its scale is
                // the chord over the category prior, with a floor of 0.1 on the divisor.
                vioBaseline != null && (category == SubjectCategory.BUILDING || blendedSubjectDistanceM > 8.0) -> {
                    val fallbackScale = round3(vioBaseline / max(0.1, categoryPriorM))
                    MetricCalibration(
                        metricSource = "gps_vio_baseline",
                        calibrationConfidence = 0.75,
                        subjectDistanceM = blendedSubjectDistanceM,
                        tofFocusDistanceM = fusedSubject,
                        arcoreDepthMedianM = arCoreNorm,
                        tapeMeasureM = null,
                        referenceDimensionM = null,
                        metricScaleMultiplier = fallbackScale
                    )
                }
                else -> {
                    // The last resort leaves the scale at 1.0 and keeps the blended distance.
                    MetricCalibration(
                        metricSource = "category_prior_fallback",
                        calibrationConfidence = 0.5,
                        subjectDistanceM = blendedSubjectDistanceM,
                        tofFocusDistanceM = fusedSubject,
                        arcoreDepthMedianM = arCoreNorm,
                        tapeMeasureM = null,
                        referenceDimensionM = null,
                        metricScaleMultiplier = 1.0
                    )
                }
            }
        }

        /**
         * Axis-aligned bounding box scaled from the category's default dimensions.
         */
        fun estimateObjectBoundingBox(
            category: SubjectCategory,
            primaryExtentMeters: Double,
            subjectDistanceMeters: Double
        ): DimensionsMeters {
            // The `when` covers AVATAR, PROP and BUILDING with no else branch. A primary extent
            // more than 1% away from the category default scales the box by that ratio, held to
            // 0.15–10. Only an extent near the default falls back to the distance-based scale. For
            // example, a PROP at 3.7 m gives 2.0, which is clamped to 1.8.
            val base = category.defaultDimensionsMeters
            val extentRatio = (primaryExtentMeters / max(0.1, category.defaultExtentMeters)).coerceIn(0.15, 10.0)
            val scale = when (category) {
                SubjectCategory.AVATAR -> 1.0
                SubjectCategory.PROP -> (subjectDistanceMeters / 1.85).coerceIn(0.6, 1.8)
                SubjectCategory.BUILDING -> (subjectDistanceMeters / 10.0).coerceIn(0.75, 2.0)
            }
            val effectiveScale = if (abs(extentRatio - 1.0) > 0.01) extentRatio else scale
            return DimensionsMeters(
                width = round2(base.width * effectiveScale),
                depth = round2(base.depth * effectiveScale),
                height = round2(base.height * effectiveScale)
            )
        }


        /**
         * Evaluates frame sharpness and specular glare directly on raw measured Y-luminance byte samples.
         * (Laplacian variance + specular threshold gating)
         */
        fun evaluateLuminanceQuality(
            lumaBytes: ByteArray,
            width: Int,
            height: Int,
            rowStride: Int = width,
            sharpnessThreshold: Double = SHARPNESS_PRIMARY_THRESHOLD,
            glareMaxRatio: Double = GLARE_MAX_RATIO
        ): FrameQualityMetrics {
            // The size check uses width·height, not rowStride. A rejected small frame still
            // reports the glare gate as passed.
            if (width < 3 || height < 3 || lumaBytes.size < width * height) {
                return FrameQualityMetrics(
                    laplacianVariance = 0.0,
                    glareRatio = 0.0,
                    passedSharpnessPrimary = false,
                    passedSharpnessFallback = false,
                    passedGlareGate = true,
                    passedAll = false,
                    diagnosticMessage = "Frame rejected: insufficient resolution"
                )
            }

            // Specular threshold gating: pixel values approaching bright overexposure (> 250)
            val lumaThreshold = 250
            
            // Sampling step grows with frame width to limit work on large frames.
            val stride = when {
                // Frames 1920 or more pixels wide sample every fourth row and column, and frames
                // 640 or more wide sample every second.
                width >= 1920 -> 4
                width >= 640 -> 2
                else -> 1
            }

            var laplacianSum = 0.0
            var laplacianSqSum = 0.0
            var sampleCount = 0

            var glarePixels = 0
            var totalPixels = 0

            // A row stride smaller than the width is treated as the width.
            val safeStride = max(width, rowStride)

            // Compute 2nd-order Laplacian kernel filter:
            // [ 0   1  0 ]
            // [ 1  -4  1 ]
            // [ 0   1  0 ]
            for (y in 1 until height - 1 step stride) {
                val offset = y * safeStride
                val offsetUp = (y - 1) * safeStride
                val offsetDown = (y + 1) * safeStride

                for (x in 1 until width - 1 step stride) {
                    // Any neighbourhood that would read past the array is skipped. This can happen
                    // when the buffer ends before the last row's full stride.
                    if (offset + x + 1 >= lumaBytes.size || offsetDown + x >= lumaBytes.size || offsetUp + x < 0) {
                        continue
                    }
                    val center = lumaBytes[offset + x].toInt() and 0xFF
                    val top = lumaBytes[offsetUp + x].toInt() and 0xFF
                    val bottom = lumaBytes[offsetDown + x].toInt() and 0xFF
                    val left = lumaBytes[offset + x - 1].toInt() and 0xFF
                    val right = lumaBytes[offset + x + 1].toInt() and 0xFF

                    // Check glare
                    if (center > lumaThreshold) {
                        glarePixels++
                    }
                    totalPixels++

                    val laplacian = (top + bottom + left + right - 4 * center).toDouble()
                    laplacianSum += laplacian
                    laplacianSqSum += laplacian * laplacian
                    sampleCount++
                }
            }

            // At full sampling, recount glare over every pixel including the borders
            if (stride == 1) {
                // At stride 1 the glare ratio covers the whole frame, borders included. With a
                // larger stride it comes only from the sampled interior pixels.
                glarePixels = 0
                totalPixels = width * height
                for (y in 0 until height) {
                    val offset = y * safeStride
                    for (x in 0 until width) {
                        if (offset + x < lumaBytes.size && (lumaBytes[offset + x].toInt() and 0xFF) > lumaThreshold) {
                            glarePixels++
                        }
                    }
                }
            }

            val meanLaplacian = if (sampleCount > 0) laplacianSum / sampleCount else 0.0
            // The variance is E[L²] − E[L]², floored at 0 against rounding error. A completely
            // uniform frame gives 0 and is rejected.
            val variance = if (sampleCount > 0) maxOf(0.0, (laplacianSqSum / sampleCount) - (meanLaplacian * meanLaplacian)) else 0.0
            val glareRatio = if (totalPixels > 0) glarePixels.toDouble() / totalPixels else 0.0

            val roundedVariance = round2(variance)
            val roundedGlare = round3(glareRatio)

            // The gates compare the rounded values, so 119.996 rounds to 120.0 and passes the
            // default threshold of 120.
            val isPrimary = roundedVariance >= sharpnessThreshold
            val isFallback = roundedVariance >= SHARPNESS_FALLBACK_THRESHOLD
            val isGlareOk = roundedGlare <= glareMaxRatio

            // Acceptance needs the primary threshold plus acceptable glare. passedSharpnessFallback is
            // reported but does not affect acceptance.
            val accepted = isPrimary && isGlareOk
            // A sharpness failure is reported ahead of glare, so a frame failing both shows only
            // the Laplacian message.
            val diagnosis = if (!isPrimary) {
                String.format(java.util.Locale.US, "Frame rejected: Laplacian %.1f < %.1f (Hold Pixel steady)", roundedVariance, sharpnessThreshold)
            } else if (!isGlareOk) {
                String.format(java.util.Locale.US, "Frame rejected: Specular glare %.1f%% > %.1f%%", roundedGlare * 100.0, glareMaxRatio * 100.0)
            } else {
                String.format(java.util.Locale.US, "SHARP · Laplacian %.1f >= %.0f · Glare %.1f%%", roundedVariance, sharpnessThreshold, roundedGlare * 100.0)
            }

            return FrameQualityMetrics(
                laplacianVariance = roundedVariance,
                glareRatio = roundedGlare,
                passedSharpnessPrimary = isPrimary,
                passedSharpnessFallback = isFallback,
                passedGlareGate = isGlareOk,
                passedAll = accepted,
                diagnosticMessage = diagnosis
            )
        }
    }

    /**
     * This is null when no context was given or the service is not a SensorManager.
     */
    private val sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /**
     * Each update copies the whole state, and fields not named in a copy keep their previous
     * values.
     */
    private val _telemetry = MutableStateFlow(LiveSensorTelemetryState())
    val telemetry: StateFlow<LiveSensorTelemetryState> = _telemetry.asStateFlow()

    @Volatile
    private var isRecordingTrace = false
    @Volatile
    private var videoStartElapsedRealtimeNs = 0L
    /**
     * Copy-on-write lets toList take a consistent snapshot while samples are being added.
     * recordCurrentSample stops adding once 36,000 samples are held.
     */
    private val traceSamples = CopyOnWriteArrayList<ImuDepthTraceSample>()
    @Volatile
    private var minAzimuthObservedDeg: Double? = null
    @Volatile
    private var maxAzimuthObservedDeg: Double? = null
    @Volatile
    private var activeCategory: SubjectCategory = SubjectCategory.PROP

    /**
     * Called when the user selects the category for capture. Re-fuses metric calibration.
     */
    fun setCategory(category: SubjectCategory) {
        // The new category changes the priors, the building rules and the box scale, so
        // calibration is re-fused at once.
        activeCategory = category
        recomputeMetricCalibration()
    }

    /**
     * Up to three sensors are registered at game rate. onSensorChanged acts only on
     * rotation-vector events, so gyroscope and linear-acceleration events are ignored.
     */
    fun startImuSensors() {
        val manager = sensorManager ?: return
        val rotationSensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val gyroSensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val accelSensor = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

        if (rotationSensor != null) {
            manager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME)
        }
        if (gyroSensor != null) {
            manager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME)
        }
        if (accelSensor != null) {
            manager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stopImuSensors() {
        // One call removes every sensor registered to this listener.
        sensorManager?.unregisterListener(this)
    }

    /**
     * The azimuth span is reset so the sweep measures only this session. The first sample is
     * recorded at the start time, so its relative time is 0 ms.
     */
    fun beginTraceSession(startElapsedNs: Long = safeElapsedRealtimeNanos()): Long {
        videoStartElapsedRealtimeNs = startElapsedNs
        traceSamples.clear()
        minAzimuthObservedDeg = null
        maxAzimuthObservedDeg = null
        isRecordingTrace = true
        recordCurrentSample(startElapsedNs)
        return startElapsedNs
    }

    fun endTraceSession(): List<ImuDepthTraceSample> {
        // Samples and the start time are kept after stopping, so buildImuDepthTraceLog still sees
        // them.
        isRecordingTrace = false
        return traceSamples.toList()
    }

    fun buildImuDepthTraceLog(
        jobId: String,
        slug: String,
        captureMode: CaptureMode
    ): ImuDepthTraceLog {
        // Without any session start, the log is stamped with the current time. An empty trace gets
        // one sample of the current state, because recordCurrentSample adds a sample whether or
        // not a session is recording.
        val started = if (videoStartElapsedRealtimeNs > 0L) {
            videoStartElapsedRealtimeNs
        } else {
            safeElapsedRealtimeNanos()
        }
        if (traceSamples.isEmpty()) {
            recordCurrentSample(started)
        }
        return ImuDepthTraceLog(
            jobId = jobId,
            slug = slug,
            captureMode = captureMode,
            videoStartElapsedRealtimeNs = started,
            samples = traceSamples.toList()
        )
    }

    fun pauseArCoreForHighFpsVideo() {
        // Only the flag changes. The stored ARCore median stays and still feeds the recompute that
        // follows.
        _telemetry.update {
            it.copy(arcoreSessionActive = false)
        }
        recomputeMetricCalibration()
    }

    fun resumeArCoreDepthSession() {
        _telemetry.update {
            it.copy(arcoreSessionActive = true)
        }
        recomputeMetricCalibration()
    }

    fun onCamera2FocusResult(focusDistanceDiopters: Float?, lensState: Int?) {
        // A missing focus reading defaults to 0.54 D, which is 1.85 m. The grid is replaced by a
        // synthetic grid around that distance, overwriting any grid from onMultiZoneTofGridUpdate.
        val diopters = focusDistanceDiopters ?: 0.54f
        val focusMeters = dioptersToFocusDistanceMeters(diopters)
        val syntheticGrid = default8x8TofGrid(focusMeters.toFloat())
        _telemetry.update { prev ->
            prev.copy(
                tofFocusDistanceMeters = focusMeters,
                tofFocusDiopters = diopters,
                lensState = lensState ?: 0,
                tofGrid8x8Meters = syntheticGrid
            )
        }
        recomputeMetricCalibration()
    }

    /**
     * Ingests an 8x8 depth zone grid; missing zones default to 1.85 m and values are
     * clamped to 0.1–8 m before metric calibration is re-fused.
     */
    fun onMultiZoneTofGridUpdate(grid64Meters: FloatArray) {
        if (grid64Meters.isEmpty()) return
        // Arrays longer than 64 are truncated. NaN passes coerceIn unchanged and is zeroed later
        // during fusion.
        val normalized = FloatArray(64) { idx ->
            grid64Meters.getOrElse(idx) { 1.85f }.coerceIn(0.1f, 8.0f)
        }
        _telemetry.update { prev ->
            prev.copy(tofGrid8x8Meters = normalized)
        }
        recomputeMetricCalibration()
    }

    fun setMultiZoneTofFusionEnabled(enabled: Boolean) {
        // This chooses whether the centre-weighted grid depth or the plain focus distance feeds
        // calibration. The grid is fused on every recompute either way.
        _telemetry.update { it.copy(multiZoneTofFusionEnabled = enabled) }
        recomputeMetricCalibration()
    }

    fun setSharpnessThreshold(threshold: Double) {
        // The clamped threshold is only stored, and no recompute follows.
        val clamped = threshold.coerceIn(60.0, 240.0)
        _telemetry.update { prev ->
            prev.copy(sharpnessThreshold = clamped)
        }
    }

    fun onArCoreDepthMedianMeters(depthMeters: Double?) {
        // An out-of-range or null reading clears any earlier ARCore value.
        val safe = depthMeters?.takeIf { it in 0.1..8.0 }
        _telemetry.update { prev ->
            prev.copy(arcoreDepthMedianMeters = safe)
        }
        recomputeMetricCalibration()
    }

    fun onImuOrientationUpdate(
        azimuthDeg: Double,
        pitchDeg: Double,
        rollDeg: Double,
        sampleElapsedNs: Long = safeElapsedRealtimeNanos()
    ) {
        val safeAzimuth = OrbitRing.normalizeAzimuthDeg(azimuthDeg)
        // Pitch is held to ±90° and roll to ±180° before the ring and sectors are derived.
        val safePitch = pitchDeg.coerceIn(-90.0, 90.0)
        val safeRoll = rollDeg.coerceIn(-180.0, 180.0)
        val ring = OrbitRing.fromPitchDeg(safePitch)
        val sector12 = OrbitRing.azimuthToSector12(safeAzimuth)
        val sector36 = OrbitRing.azimuthToSector36(safeAzimuth)
        val minAz = minAzimuthObservedDeg
        val maxAz = maxAzimuthObservedDeg
        // The azimuth is taken on the turn nearest the middle of the span seen so far, so crossing
        // north adds only the arc walked: observing 350° and then 10° gives 350° to 370°.
        val unwrappedAz = if (minAz == null || maxAz == null) safeAzimuth else {
            safeAzimuth + 360.0 * Math.round(((minAz + maxAz) / 2.0 - safeAzimuth) / 360.0)
        }
        val newMin = if (minAz == null) unwrappedAz else minOf(minAz, unwrappedAz)
        val newMax = if (maxAz == null) unwrappedAz else maxOf(maxAz, unwrappedAz)
        minAzimuthObservedDeg = newMin
        maxAzimuthObservedDeg = newMax
        // Sweep is the span between the smallest and largest unwrapped azimuth seen since the
        // session began, held to 15–180°. Example: observing 10° and 100° gives a 90° sweep.
        val sweepDeg = (newMax - newMin).coerceIn(15.0, 180.0)
        // This distance comes from the previous recompute, so the chord lags one update behind any
        // distance change.
        val currentDistance = _telemetry.value.subjectDistanceMeters
        val vioBaseline = computeOrbitChordBaselineMeters(
            subjectDistanceMeters = currentDistance,
            angularSweepDeg = sweepDeg
        )

        _telemetry.update { prev ->
            prev.copy(
                azimuthDeg = safeAzimuth,
                pitchDeg = safePitch,
                rollDeg = safeRoll,
                currentOrbitRing = ring,
                currentSector12 = sector12,
                currentSector36 = sector36,
                // The orbit chord baseline only applies to buildings or far subjects
                gpsVioBaselineMeters = if (activeCategory == SubjectCategory.BUILDING || currentDistance > 8.0) {
                    vioBaseline
                } else {
                    prev.gpsVioBaselineMeters
                }
            )
        }
        recomputeMetricCalibration()
        // The sample is taken after recompute, so it carries the distance just fused from this
        // orientation.
        if (isRecordingTrace) {
            recordCurrentSample(sampleElapsedNs)
        }
    }

    /** 2-tap AR tape-measure; third tap resets the tape. */
    fun onScreenTapeMeasureTap(
        normalizedX: Float,
        normalizedY: Float,
        frameWidthPx: Int = 1920,
        frameHeightPx: Int = 1080,
        intrinsics: CameraIntrinsics = CameraIntrinsics()
    ) {
        // Both tap points take the current subject distance, held to 0.2–20 m, as their depth.
        val depth = _telemetry.value.subjectDistanceMeters.coerceIn(0.2, 20.0)
        val tap = ScreenDepthTap(
            uPx = (normalizedX.coerceIn(0f, 1f) * frameWidthPx).toDouble(),
            vPx = (normalizedY.coerceIn(0f, 1f) * frameHeightPx).toDouble(),
            depthMeters = depth,
            normalizedX = normalizedX.coerceIn(0f, 1f),
            normalizedY = normalizedY.coerceIn(0f, 1f)
        )
        val current = _telemetry.value
        // The taps cycle through three states. The first tap sets A, the second sets B and
        // measures, and the third starts a new A with B and the distance cleared.
        when {
            current.tapePointA == null -> {
                _telemetry.update { it.copy(tapePointA = tap, tapePointB = null, tapeMeasureMeters = null) }
            }
            current.tapePointB == null -> {
                // A is non-null here because the first branch did not match.
                val a = current.tapePointA!!
                val distance = computeTapeMeasureDistanceMeters(a, tap, intrinsics)
                _telemetry.update { it.copy(tapePointB = tap, tapeMeasureMeters = distance) }
            }
            else -> {
                _telemetry.update { it.copy(tapePointA = tap, tapePointB = null, tapeMeasureMeters = null) }
            }
        }
        recomputeMetricCalibration()
    }

    /** Clears 2-point screen tape measure. */
    fun clearTapeMeasure() {
        _telemetry.update {
            it.copy(
                tapePointA = null,
                tapePointB = null,
                tapeMeasureMeters = null
            )
        }
        recomputeMetricCalibration()
    }

    /** Reference dimension lock; values outside 0.05–200 m are dropped. */
    fun setReferenceDimensionMeters(meters: Double?) {
        // Infinite values are excluded explicitly, and NaN also fails the range test, so both
        // clear the lock.
        val safe = meters?.takeIf { !it.isNaN() && !it.isInfinite() && it in 0.05..200.0 }
        _telemetry.update { it.copy(referenceDimensionMeters = safe) }
        recomputeMetricCalibration()
    }

    fun onGpsLocationUpdate(latDeg: Double, lonDeg: Double, altMeters: Double, headingDeg: Double) {
        val wgs84 = Wgs84Coord(
            lat = latDeg,
            lon = lonDeg,
            altM = altMeters,
            headingDeg = headingDeg
        )
        // GPS only updates position and does not feed calibration, so no recompute follows.
        val lv95 = SwissLv95Converter.wgs84ToLv95(latDeg, lonDeg, altMeters)
        _telemetry.update { prev ->
            prev.copy(
                gpsWgs84 = wgs84,
                swissLv95 = lv95,
                hasHardwareGpsFix = true
            )
        }
    }

    fun applyMorgartenPreset(preset: MorgartenPreset) {
        // The preset marks the fix as not from hardware, which distinguishes it from
        // onGpsLocationUpdate.
        _telemetry.update {
            it.copy(
                gpsWgs84 = preset.defaultWgs84,
                swissLv95 = preset.swissLv95,
                hasHardwareGpsFix = false
            )
        }
    }

    /**
     * Live CameraX ImageAnalysis Analyzer that computes Laplacian sharpness & glare stats
     * directly from raw measured Y-plane channel bytes with zero JPEG re-encoding overhead.
     */
    fun createSharpnessAndDepthAnalyzer(): ImageAnalysis.Analyzer {
        // Only the Y plane's remaining bytes are copied, and pixel stride is assumed to be 1. The
        // analyzer uses the default thresholds, not the stored sharpnessThreshold.
        return ImageAnalysis.Analyzer { imageProxy ->
            try {
                val planes = imageProxy.planes
                if (planes.isNotEmpty()) {
                    val yPlane = planes[0]
                    val buffer = yPlane.buffer
                    val remaining = buffer.remaining()
                    if (remaining > 0) {
                        val bytes = ByteArray(remaining)
                        buffer.get(bytes)

                        val metrics = evaluateLuminanceQuality(
                            lumaBytes = bytes,
                            width = imageProxy.width,
                            height = imageProxy.height,
                            rowStride = yPlane.rowStride
                        )

                        _telemetry.update { prev ->
                            prev.copy(frameQuality = metrics)
                        }
                    }
                }
            } finally {
                // CameraX does not deliver the next frame until the ImageProxy is closed, so
                // closing happens even if analysis throws.
                imageProxy.close()
            }
        }
    }

    /** Re-fuses tape / ARCore / ToF / reference lock into metric calibration + 3D bbox. */
    private fun recomputeMetricCalibration() {
        // One snapshot supplies every input, so a single recompute never mixes old and new values.
        val snapshot = _telemetry.value
        val multiZoneFusion = fuseMultiZone8x8TofAndArCore(
            tofGrid64Meters = snapshot.tofGrid8x8Meters,
            camera2FocusDistanceMeters = snapshot.tofFocusDistanceMeters,
            arcoreDepthMedianMeters = snapshot.arcoreDepthMedianMeters
        )
        val effectiveTofMeters = if (snapshot.multiZoneTofFusionEnabled) {
            multiZoneFusion.centerWeightedDepthMeters
        } else {
            snapshot.tofFocusDistanceMeters
        }
        val cal = fuseMetricCalibration(
            category = activeCategory,
            tofFocusDistanceMeters = effectiveTofMeters,
            arcoreDepthMedianMeters = snapshot.arcoreDepthMedianMeters,
            tapeMeasureMeters = snapshot.tapeMeasureMeters,
            referenceDimensionMeters = snapshot.referenceDimensionMeters,
            gpsVioBaselineMeters = snapshot.gpsVioBaselineMeters
        )
        // The box extent follows the order reference, tape, orbit baseline, then category default.
        // The calibration returns reference and tape as null in its lower-priority branches.
        val primaryExtent = cal.referenceDimensionM ?: cal.tapeMeasureM
            ?: snapshot.gpsVioBaselineMeters
            ?: activeCategory.defaultExtentMeters
        val bbox = estimateObjectBoundingBox(
            category = activeCategory,
            primaryExtentMeters = primaryExtent,
            subjectDistanceMeters = cal.subjectDistanceM
        )
        _telemetry.update { prev ->
            prev.copy(
                metricCalibration = cal,
                estimatedBoundingBox = bbox,
                subjectDistanceMeters = cal.subjectDistanceM,
                tofGridNormalVariance = multiZoneFusion.surfaceNormalVariance,
                fusedSubCentimeterDistanceMeters = multiZoneFusion.fusedSubCentimeterDistanceMeters
            )
        }
    }

    /**
     * Relative time is measured from the session start, or is 0 when no session has started. For
     * example, a start of 1,000,000,000 ns and a sample at 1,250,000,000 ns give 250 ms. Times
     * before the start clamp to 0.
     */
    private fun recordCurrentSample(sampleElapsedNs: Long) {
        val state = _telemetry.value
        val started = if (videoStartElapsedRealtimeNs > 0L) {
            videoStartElapsedRealtimeNs
        } else {
            sampleElapsedNs
        }
        val relMs = max(0L, (sampleElapsedNs - started) / 1_000_000L)
        val sample = ImuDepthTraceSample(
            sampleElapsedNs = sampleElapsedNs,
            relativeTimeMs = relMs,
            azimuthDeg = state.azimuthDeg,
            pitchDeg = state.pitchDeg,
            rollDeg = state.rollDeg,
            pitchRing = state.currentOrbitRing.ringIndex,
            azimuthSector36 = state.currentSector36,
            subjectDistanceMeters = state.subjectDistanceMeters,
            tofFocusDistanceMeters = state.tofFocusDistanceMeters,
            arcoreDepthMedianMeters = state.arcoreDepthMedianMeters,
            laplacianVariance = state.frameQuality.laplacianVariance,
            glareRatio = state.frameQuality.glareRatio,
            gpsWgs84 = state.gpsWgs84,
            swissLv95 = state.swissLv95
        )
        // The cap is 360·100 = 36,000 samples. Later samples are dropped, but sampleCount is still
        // refreshed.
        if (traceSamples.size < 360 * 100) {
            traceSamples.add(sample)
        }
        _telemetry.update { it.copy(sampleCount = traceSamples.size) }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        // Orientation comes in radians from the rotation vector and is converted to degrees. Other
        // sensor types fall through unhandled.
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR && event.values.size >= 3) {
            val rotationMatrix = FloatArray(9)
            val orientationAngles = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            val azimuth = Math.toDegrees(orientationAngles[0].toDouble())
            val pitch = Math.toDegrees(orientationAngles[1].toDouble())
            val roll = Math.toDegrees(orientationAngles[2].toDouble())
            onImuOrientationUpdate(
                azimuth,
                pitch,
                roll,
                sampleElapsedNs = if (event.timestamp > 0L) event.timestamp else safeElapsedRealtimeNanos()
            )
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
