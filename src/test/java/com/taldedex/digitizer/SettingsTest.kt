/*
 * Covers the settings page and the helpers behind it. Theme and unit choices must change what is
 * drawn or shown and survive controller.recreate. Tips, the sharpness slider and fixed texts must
 * appear, and the diagnostics log must show, export and clear. The last test calls the formatters,
 * enum parsers and DigitizerDiagnosticsLog directly, and setUp prepares settings through
 * AppTestSupport before every launch.
 */
package com.taldedex.digitizer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.model.ThemeChoice
import com.taldedex.digitizer.model.UnitFormatter1315
import com.taldedex.digitizer.model.UnitSystem
import com.taldedex.digitizer.model.DimensionsMeters
import com.taldedex.digitizer.ui.theme.FamilyDark
import com.taldedex.digitizer.ui.theme.FamilyLight
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = AppTestSupport.pointSettingsAt()

    /** The page's colour at the left edge, halfway down. */
    private fun ActivityController<MainActivity>.pageColour(): Int {
        compose.waitForIdle()
        val view = get().window.decorView
        // Drawing the decor view into an ARGB_8888 bitmap gives real pixels to compare against the
        // theme's PAGE colour.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(2, view.height / 2)
    }

    /**
     * Native graphics mode makes Robolectric actually rasterise the view; without it the pixel
     * check would have no real colour to read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun lightThemeChangesThePageAndSurvivesARestart() {
        val controller = AppTestSupport.launch()
        // The app starts dark. The light choice must repaint at once and still hold after the
        // activity is recreated, so it has to be persisted.
        assertEquals(FamilyDark.PAGE.toInt(), controller.pageColour())
        compose.click("SETTINGS")
        compose.click("LIGHT")
        assertEquals(FamilyLight.PAGE.toInt(), controller.pageColour())
        controller.recreate()
        assertEquals(FamilyLight.PAGE.toInt(), controller.pageColour())
    }

    @Test fun imperialUnitsSurviveARestart() {
        val controller = AppTestSupport.launch()
        val metric = "LV95 E 2690818.0 · N 1216496.0 · H 931.4 m"
        compose.onNodeWithText(metric).assertExists()
        compose.click("SETTINGS")
        compose.click("IMPERIAL")
        controller.recreate()
        // After recreate the altitude reads 931.4 m / 0.3048 ≈ 3055.8, shown as 3056 ft, while the
        // LV95 easting and northing stay the same.
        compose.onNodeWithText("LV95 E 2690818.0 · N 1216496.0 · H 3056 ft").assertExists()
        compose.onNodeWithText(metric).assertDoesNotExist()
    }

    @Test fun captureGateReleaseNotesNameCardAndTips() {
        AppTestSupport.launch()
        compose.onNodeWithTag("tip_capture_mode").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("CAPTURE WORKFLOW").assertExists()
        compose.click("SETTINGS")
        compose.onNodeWithText("Sharpness threshold 120.0").assertExists()
        // SetProgress moves the slider straight to 200 without a drag. The label shows one
        // decimal, 120.0 by default.
        compose.onNodeWithTag("sharpness_slider").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        compose.onNodeWithText("Sharpness threshold 200.0").assertExists()
        compose.onNodeWithText(
            "Generic 3D Object Library, flexible 1-to-N photo capture, large 520dp camera viewfinder, " +
                "2.2s laser splash, header login pill and live OTA diagnostics log",
        ).assertExists()
        compose.onNodeWithText("LETZI-LABS · MORGARTEN · 1315").assertExists()
    }

    @Test fun theDiagnosticsLogIsShownClearedAndExported() {
        val controller = AppTestSupport.launch()
        compose.click("SETTINGS")
        DigitizerDiagnosticsLog.append("TEST", "hello from the log test")
        compose.waitForIdle()
        compose.onNodeWithText("[TEST] hello from the log test", substring = true).assertExists()
        compose.click("EXPORT")
        // EXPORT starts a chooser, and the actual ACTION_SEND carrying the log text rides inside
        // it as EXTRA_INTENT.
        val chooser = AppTestSupport.nextViewIntent(controller.get())!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[TEST] hello from the log test"))
        compose.click("CLEAR")
        compose.onNodeWithText("Log is empty.").assertExists()
        // CLEAR empties both the screen and the log file under filesDir.
        assertEquals("", File(controller.get().filesDir, "logs/digitizer.log").readText())
    }

    @Test fun unitsThemesAndTheLogFile() {
        // 1.219 m / 0.3048 = 3.999 ft, shown as 4.00 ft, and its 47.99 inches round to 4' 0".
        assertEquals("4.00 ft (4' 0\")", UnitFormatter1315.formatDistance(1.219, UnitSystem.IMPERIAL))
        assertEquals("0.042 m (42 mm)", UnitFormatter1315.formatTapeMeasure(0.0424))
        assertEquals("3056 ft", UnitFormatter1315.formatAltitude(931.4, UnitSystem.IMPERIAL))
        // Each extent converts on its own: 1.2, 0.8 and 1.1 m become 3.94, 2.62 and 3.61 ft.
        assertEquals("3.94 × 2.62 × 3.61 ft", DimensionsMeters(1.2, 0.8, 1.1).formatCompact(UnitSystem.IMPERIAL))
        // Stored theme values are trimmed and matched without regard to case, and an unknown value
        // falls back to DARK.
        assertEquals(ThemeChoice.LIGHT, ThemeChoice.fromStored(" Light "))
        assertEquals(ThemeChoice.DARK, ThemeChoice.fromStored("sepia"))
        assertFalse(ThemeChoice.SYSTEM.resolveIsLight(osIsDark = true))
        // Unit wire values are trimmed too, and null means METRIC.
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.fromWireValue(" IMPERIAL "))
        assertEquals(UnitSystem.METRIC, UnitSystem.fromWireValue(null))

        val dir = Files.createTempDirectory("log").toFile()
        val file = File(dir, DigitizerDiagnosticsLog.RELATIVE_LOG_PATH).apply { parentFile!!.mkdirs() }
        file.writeText((1..250).joinToString("\n\n") { "line $it" })
        DigitizerDiagnosticsLog.initLogFile(dir)
        // 250 entries separated by blank lines load as the newest 200, entries 51 to 250, with the
        // blank lines skipped.
        assertEquals("line 51", DigitizerDiagnosticsLog.lines.value.first())
        val entry = DigitizerDiagnosticsLog.append(" ", "two\nlines", timestampIso = "T")
        // A blank tag becomes INFO, and the newline inside the message becomes a space, keeping
        // one entry per line.
        assertEquals("T [INFO] two lines", entry)
        // The append rewrites the file as 200 single lines. The blank lines are gone, and the
        // oldest entry has made room for the new one.
        assertEquals(200, file.readLines().size)
        assertEquals(entry, file.readLines().last())
        DigitizerDiagnosticsLog.clear()
        assertEquals("", file.readText())
    }
}
