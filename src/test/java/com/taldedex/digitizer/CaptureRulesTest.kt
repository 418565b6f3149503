/*
 * Checks the rules by exact cases: OrbitRing's pitch boundaries and azimuth sectors;
 * PixelMetricDepthEngine's zone fusion, source precedence, focus and tape distances and frame
 * gate; SwissLv95Converter's conversions; and how DigitizerCameraController numbers and counts
 * shots. Only the last test builds objects on the application context; the others call the engine
 * and converters directly.
 */
package com.taldedex.digitizer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.camera.DigitizerCameraController
import com.taldedex.digitizer.model.OrbitRing
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.SwissLv95Converter
import com.taldedex.digitizer.sensor.PixelMetricDepthEngine
import com.taldedex.digitizer.sensor.ScreenDepthTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the capture jobs rest on: rings and sectors, depth fusion, the gate, LV95. */
@RunWith(AndroidJUnit4::class)
class CaptureRulesTest {

    @Test fun orbitRingsAndSectors() {
        // 20.0° still counts as eye level and 20.5° as high angle, so the boundary lies between
        // them; -20.5° is low angle.
        assertEquals(OrbitRing.EYE_LEVEL, OrbitRing.fromPitchDeg(20.0))
        assertEquals(OrbitRing.HIGH_ANGLE, OrbitRing.fromPitchDeg(20.5))
        assertEquals(OrbitRing.LOW_ANGLE, OrbitRing.fromPitchDeg(-20.5))
        assertEquals(listOf(0, 1, 2), OrbitRing.entries.map { it.ringIndex })
        // Azimuths wrap into 0–360: -90 becomes 270 and 730 becomes 10.
        assertEquals(270.0, OrbitRing.normalizeAzimuthDeg(-90.0), 1e-9)
        assertEquals(10.0, OrbitRing.normalizeAzimuthDeg(730.0), 1e-9)
        // Sectors are 30° wide in the 12-way split and 10° wide in the 36-way split, so 90° falls
        // in sector 3 (90 / 30) and sector 9 (90 / 10). -0.5° wraps to 359.5°, the last of the 12
        // sectors, and 359.99° stays in sector 35.
        assertEquals(3, OrbitRing.azimuthToSector12(90.0))
        assertEquals(9, OrbitRing.azimuthToSector36(90.0))
        assertEquals(11, OrbitRing.azimuthToSector12(-0.5))
        assertEquals(35, OrbitRing.azimuthToSector36(359.99))
    }

    @Test fun depthFusionAndCalibrationPriority() {
        // 64 equal zones give zero variance, all 64 zones valid and confidence 0.98. With only 10
        // values and the other arguments set to 30.0 and null, confidence drops to 0.80.
        val flat = PixelMetricDepthEngine.fuseMultiZone8x8TofAndArCore(FloatArray(64) { 1.8f }, 1.8, 1.82)
        assertEquals(0.0, flat.surfaceNormalVariance, 0.0)
        assertEquals(64, flat.validZoneCount)
        assertEquals(0.98, flat.confidence, 1e-9)
        val sparse = PixelMetricDepthEngine.fuseMultiZone8x8TofAndArCore(FloatArray(10) { 1.8f }, 30.0, null)
        assertEquals(0.80, sparse.confidence, 1e-9)

        // The helper returns only the source name. A reference beats a tape value. A tape value of
        // 0.5 is used on its own, but 9.0 is not and falls back to the fused reading. A building
        // with a baseline uses that baseline before the category prior.
        fun source(tape: Double?, reference: Double?, category: SubjectCategory = SubjectCategory.PROP, baseline: Double? = null) =
            PixelMetricDepthEngine.fuseMetricCalibration(category, 1.85, null, tape, reference, baseline).metricSource
        assertEquals("reference_dimension_lock", source(0.5, 0.3))
        assertEquals("ar_tape_measure_2pt", source(0.5, null))
        assertEquals("tof_arcore_fused", source(9.0, null))
        assertEquals("gps_vio_baseline", source(null, null, SubjectCategory.BUILDING, 12.0))
        assertEquals("category_prior_fallback", source(null, null, SubjectCategory.BUILDING))
        val locked = PixelMetricDepthEngine.fuseMetricCalibration(SubjectCategory.PROP, 1.85, null, 0.25, 0.30)
        // A 0.30 reference against a 0.25 tape reading gives 0.30 / 0.25 = 1.2.
        assertEquals(1.2, locked.metricScaleMultiplier, 1e-9)

        // An orbit across north from 350° to 10° sweeps 20°, not the span between the two numbers.
        val orbit = PixelMetricDepthEngine()
        orbit.setCategory(SubjectCategory.BUILDING)
        orbit.onImuOrientationUpdate(350.0, 0.0, 0.0)
        // The distance is read before the second update, so the chord below is computed for the
        // same distance.
        val distance = orbit.telemetry.value.subjectDistanceMeters
        orbit.onImuOrientationUpdate(10.0, 0.0, 0.0)
        val baseline = PixelMetricDepthEngine.computeOrbitChordBaselineMeters(distance, 20.0)
        // The !! fails the test if the second update left no baseline.
        assertEquals(baseline, orbit.telemetry.value.gpsVioBaselineMeters!!, 1e-9)

        // 0 diopters, which has no reciprocal, maps to 20 m. 0.54 maps to exactly 1.85 m with zero
        // tolerance, not to the bare 1 / 0.54 ≈ 1.852.
        assertEquals(20.0, PixelMetricDepthEngine.dioptersToFocusDistanceMeters(0f), 0.0)
        assertEquals(1.85, PixelMetricDepthEngine.dioptersToFocusDistanceMeters(0.54f), 0.0)
        // Two taps 710 px apart on the same row, both at depth 2.0, measure 1.0 m.
        val tape = PixelMetricDepthEngine.computeTapeMeasureDistanceMeters(
            ScreenDepthTap(960.0, 540.0, 2.0), ScreenDepthTap(960.0 + 710.0, 540.0, 2.0),
        )
        assertEquals(1.0, tape, 1e-9)
    }

    @Test fun sharpnessAndGlareGate() {
        // A flat frame has no edges, so its Laplacian is 0.0 and it fails with this exact message.
        // A 20/200 checkerboard passes, while a 0/255 checkerboard is sharp but fails the glare
        // gate.
        val flat = PixelMetricDepthEngine.evaluateLuminanceQuality(ByteArray(100) { 100 }, 10, 10)
        assertFalse(flat.passedAll)
        assertEquals("Frame rejected: Laplacian 0.0 < 120.0 (Hold Pixel steady)", flat.diagnosticMessage)
        val checker = ByteArray(100) { i -> if ((i / 10 + i % 10) % 2 == 0) 20 else 200.toByte() }
        val sharp = PixelMetricDepthEngine.evaluateLuminanceQuality(checker, 10, 10)
        assertTrue(sharp.passedAll)
        val glare = PixelMetricDepthEngine.evaluateLuminanceQuality(
            ByteArray(100) { i -> if ((i / 10 + i % 10) % 2 == 0) 0 else 255.toByte() }, 10, 10,
        )
        assertTrue(glare.passedSharpnessPrimary)
        assertFalse(glare.passedGlareGate)
        assertFalse(glare.passedAll)
        // A 2 × 2 frame of zeros also fails.
        assertFalse(PixelMetricDepthEngine.evaluateLuminanceQuality(ByteArray(4), 2, 2).passedAll)
    }

    @Test fun swissLv95AndVimorFrames() {
        // The LV95 origin, the old Bern observatory.
        val bern = SwissLv95Converter.wgs84ToLv95(46.951081, 7.438637)
        // Both axes are checked to within one metre.
        assertEquals(2_600_000.0, bern.e, 1.0)
        assertEquals(1_200_000.0, bern.n, 1.0)
        val back = SwissLv95Converter.lv95ToWgs84(bern.e, bern.n, bern.h, -90.0)
        assertEquals(46.951081, back.lat, 1e-4)
        // The heading of -90 passed in comes back as 270.
        assertEquals(270.0, back.headingDeg, 0.0)
        // The inner call converts to ViMor coordinates with heading 72, vimorLocalToLv95 turns
        // them back into LV95, and the outer call converts again with heading 180. The result is x
        // 18.0, z 1.4 and yaw 270.
        val local = SwissLv95Converter.lv95ToVimorLocal(SwissLv95Converter.vimorLocalToLv95(
            SwissLv95Converter.lv95ToVimorLocal(bern.copy(e = 2_690_818.0, n = 1_216_496.0, h = 931.4), 72.0),
        ), 180.0)
        assertEquals(18.0, local.x, 1e-9)
        assertEquals(1.4, local.z, 1e-9)
        assertEquals(270.0, local.yawDeg, 0.0)
        // A heading of 90.004 still gives a yaw of exactly 0.0, with zero tolerance.
        assertEquals(0.0, SwissLv95Converter.lv95ToVimorLocal(bern, 90.004).yawDeg, 0.0)
    }

    @Test fun controllerNumbersRingsAndCapsCloseUps() {
        val context = AppTestSupport.app
        val engine = PixelMetricDepthEngine(context)
        val controller = DigitizerCameraController(context, engine)
        // The first shot uses the starting orientation, which the sector set shows as eye level,
        // sector 3.
        controller.captureOrbitShot("rules_scan", "job_rules")
        // 200° at pitch 35° gives high angle and sector 6 (200 / 30 = 6.67, rounded down), which
        // the second file name repeats.
        engine.onImuOrientationUpdate(200.0, 35.0, 0.0)
        controller.captureOrbitShot("rules_scan", "job_rules")
        repeat(9) { controller.captureOrbitShot("rules_scan", "job_rules", isFacialCloseup = true) }
        val state = controller.state.value
        // All nine close-ups are stored (2 + 9 = 11), yet the close-up counter reads 8.
        assertEquals(11, state.totalCapturedPhotoCount)
        assertEquals(8, state.capturedFacialCloseups)
        assertEquals(1, state.countForRing(OrbitRing.HIGH_ANGLE))
        assertEquals(setOf(OrbitRing.EYE_LEVEL to 3, OrbitRing.HIGH_ANGLE to 6), state.capturedOrbitSectors)
        assertEquals("photo_02_ring_high_sec06_az200.jpg", state.capturedPhotos[1].file.name)

        // Deleting the first orbit shot renumbers the rest 1 to 10 and drops its sector. The
        // close-up counter then reports all nine close-ups that remain.
        controller.deleteCapturedPhoto(state.capturedPhotos[0])
        val after = controller.state.value
        assertEquals((1..10).toList(), after.capturedPhotos.map { it.number })
        assertEquals(9, after.capturedFacialCloseups)
        assertEquals(setOf(OrbitRing.HIGH_ANGLE to 6), after.capturedOrbitSectors)
    }
}
