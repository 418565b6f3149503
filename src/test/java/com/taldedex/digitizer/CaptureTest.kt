/*
 * Drives MainActivity through its Compose semantics under Robolectric, with every address closed
 * and permissions granted before each launch. The tests feed shadow sensor and location events and
 * click by visible label text. They then check both the on-screen readouts and the files written
 * under filesDir/scans, which get one folder per object name (Ceramic Mug becomes ceramic_mug).
 */
package com.taldedex.digitizer

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.model.SwissLv95Converter
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class CaptureTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each test resolves the files directory of its own application.
     */
    private val scans get() = File(AppTestSupport.app.filesDir, "scans")

    @Before fun setUp() {
        AppTestSupport.pointSettingsAt()
        AppTestSupport.grantPermissions()
    }

    private fun typeObjectName(name: String) {
        // A substring match is used because the full label reads "Object Name (e.g. …)".
        compose.onNodeWithText("Object Name", substring = true).performScrollTo().performTextInput(name)
    }

    @Test fun rotationAndGpsFixMoveTheHudAndTheLv95Readout() {
        val sensorManager = AppTestSupport.app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The rotation sensor and the GPS provider are set up before launch, so they exist when
        // the activity starts.
        shadowOf(sensorManager).addSensor(rotation)
        val locationManager = AppTestSupport.app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppTestSupport.launch()
        // Before any event, the HUD reads eye level, sector 3, and the location status shows the
        // fixture.
        compose.onNodeWithText("Eye Level (Front / Side) · SECTOR 3/12", substring = true).assertExists()
        compose.onNodeWithText("GPS FIXTURE").assertExists()

        // A rotation of -40° about the device's x axis reads as pitch 40° at azimuth 0°.
        val half = Math.toRadians(-40.0) / 2
        // A rotation vector is a unit quaternion: the first three values are sin(θ/2) times the
        // axis and the fourth is cos(θ/2), here with θ = -40° about x.
        val values = floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat())
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).setTimestamp(5_000_000L).build(),
        )
        compose.waitForIdle()
        // Pitch 40° puts the shot in the high-angle ring, and azimuth 0° is sector 0.
        compose.onNodeWithText("PITCH 40.0° · High Angle (Looking Down) · SECTOR 0/12", substring = true).assertExists()

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.08
            longitude = 8.62
            altitude = 760.0
            time = System.currentTimeMillis()
        }
        shadowOf(locationManager).simulateLocation(fix)
        compose.waitForIdle()
        // The expected text comes from the converter itself, so this checks that the fix reaches
        // the readout, not the conversion.
        compose.onNodeWithText("LV95 " + SwissLv95Converter.wgs84ToLv95(47.08, 8.62, 760.0).formatCompact()).assertExists()
        // The status switches from the fixture to live once a fix arrives.
        compose.onNodeWithText("GPS LIVE").assertExists()
    }

    @Test fun buildingChangesTheBoundingBox() {
        AppTestSupport.launch()
        compose.click("▸ MEASURE SIZE (OPTIONAL)")
        compose.click("Building / Space")
        // An exact text match, so the two decimals and the × separators must match too.
        compose.onNodeWithText("Box 9.00 × 7.50 × 6.38 m").assertExists()
    }

    @Test fun photosAreSavedShownDeletedAndRenumbered() {
        AppTestSupport.launch()
        typeObjectName("Ceramic Mug")
        compose.click("TAKE PHOTO")
        compose.click("TAKE PHOTO")
        val frames = File(scans, "ceramic_mug/frames")
        // Each TAKE PHOTO writes its frame to disk at once.
        assertEquals(2, frames.listFiles()!!.size)
        compose.onNodeWithText("#1 · Eye Level (Front / Side) · sharpness 168.4").assertExists()
        compose.onNodeWithText("#2 · Eye Level (Front / Side) · sharpness 168.4").assertExists()
        compose.onNodeWithText("Eye Level (Front / Side) 2 · High Angle", substring = true).assertExists()
        compose.onNodeWithText("USED").assertExists()
        assertTrue(File(scans, "ceramic_mug/imu_depth_trace.json").exists())

        // This deletes entry #1. The former #2 is then shown as #1, but its file keeps the name
        // photo_02…, so files are not renamed.
        compose.onAllNodesWithText("DELETE").onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("#1 · Eye Level (Front / Side) · sharpness 168.4").assertExists()
        compose.onNodeWithText("#2 · Eye Level (Front / Side) · sharpness 168.4").assertDoesNotExist()
        assertEquals(listOf("photo_02_ring_eye_sec03_az090.jpg"), frames.list()!!.toList())

        // RESET empties the list, and the summary reads NO DATA.
        compose.click("RESET")
        compose.onNodeWithText("#1 · Eye Level (Front / Side) · sharpness 168.4").assertDoesNotExist()
        compose.onNodeWithText("NO DATA").assertExists()
    }

    @Test fun anAvatarTakesFaceCloseUpsAndAsksForConsent() {
        AppTestSupport.launch()
        typeObjectName("Ana")
        compose.click("Person / Avatar")
        // Choosing the avatar category shows the consent checkbox.
        compose.onNodeWithText("I consent to the biometric scan of this person").assertExists()
        compose.click("FACE CLOSE-UP")
        compose.onNodeWithText("#1 · Face Close-Up · sharpness 168.4").assertExists()
        // Close-up files are named by close-up number, not by ring and sector.
        assertTrue(File(scans, "ana/frames/photo_01_avatar_face_01.jpg").exists())

        // A close-up taken after a delete gets a name of its own, so no saved frame is overwritten.
        compose.click("FACE CLOSE-UP")
        compose.click("FACE CLOSE-UP")
        // Three close-ups are taken, the second is deleted and a fourth is taken, so three files
        // must remain; a reused name would leave only two.
        compose.onAllNodesWithText("DELETE")[1].performScrollTo().performClick()
        compose.click("FACE CLOSE-UP")
        assertEquals(3, File(scans, "ana/frames").list()!!.size)
    }

    @Test fun holdingTheButtonRecordsTheWalkAroundVideo() {
        AppTestSupport.launch()
        typeObjectName("Garden Statue")
        compose.click("Walk-Around Video Mode")
        // down without up keeps the press held. The same node then shows the recording label, and
        // up on that node ends the recording.
        compose.onNodeWithText("HOLD TO RECORD").performScrollTo().performTouchInput { down(center) }
        compose.waitForIdle()
        compose.onNodeWithText("RECORDING · RELEASE TO STOP").performTouchInput { up() }
        compose.waitForIdle()
        compose.onNodeWithText("HOLD TO RECORD").assertExists()
        val session = File(scans, "garden_statue")
        // The video file is the folder name plus _walkaround.mp4, and the trace records the
        // capture mode.
        assertTrue(File(session, "garden_statue_walkaround.mp4").exists())
        val trace = JSONObject(File(session, "imu_depth_trace.json").readText())
        assertEquals("VIDEO_WALKAROUND", trace.getString("capture_mode"))
        compose.onNodeWithText("Walk-Around complete · garden_statue_walkaround.mp4 + imu_depth_trace.json ready").assertExists()
    }

    @Test fun twoTapsMeasureAndAKnownSizeLocksTheScale() {
        AppTestSupport.launch()
        compose.click("▸ MEASURE SIZE (OPTIONAL)")
        // The tape readout stays at "Tape —" until two points are tapped.
        compose.onNodeWithText("Tape —").assertExists()
        val viewfinder = compose.onNodeWithTag("viewfinder").performScrollTo()
        // The taps land at 30 % and 70 % of the viewfinder's width, on its middle row.
        viewfinder.performTouchInput { click(Offset(width * 0.3f, height * 0.5f)) }
        compose.waitForIdle()
        viewfinder.performTouchInput { click(Offset(width * 0.7f, height * 0.5f)) }
        compose.waitForIdle()
        compose.onNodeWithText("Tape —").assertDoesNotExist()
        // The tape source reports confidence 0.92.
        compose.onNodeWithText("Source ar_tape_measure_2pt · confidence 0.92").assertExists()

        // The value is in metres, as the field label says. As in CaptureRulesTest, a reference
        // outranks the tape, here at confidence 1.00.
        compose.onNodeWithText("Known Object Size", substring = true).performScrollTo().performTextInput("0.45")
        compose.waitForIdle()
        compose.onNodeWithText("Source reference_dimension_lock · confidence 1.00").assertExists()
        // After CLEAR, the tape readout is empty again.
        compose.click("CLEAR")
        compose.onNodeWithText("Tape —").assertExists()
    }

    @Test fun aPresetMovesThePlacement() {
        AppTestSupport.launch()
        compose.click("TaldeDex HQ (Schornen / Morgarten)")
        // Both readouts are exact strings, with one decimal, for the preset's fixed position.
        compose.onNodeWithText("LV95 E 2690620.0 · N 1216310.0 · H 745.0 m").assertExists()
        compose.onNodeWithText("ViMor x -180.0 · y -170.0 · z -185.0 m · yaw 0°").assertExists()
    }
}
