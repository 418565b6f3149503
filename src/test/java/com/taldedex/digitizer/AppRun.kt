/*
 * Settings and permissions are written before MainActivity is launched, so they are already stored
 * when the activity is set up. The run then clicks each TopNavTab1315 entry in order, draws the
 * window into a bitmap, writes that bitmap as a PNG and prints the text of the screen's text
 * nodes. It asserts nothing, so it fails only when a launch, click or file write throws.
 */
package com.taldedex.digitizer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.ui.TopNavTab1315
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (see run-app.sh; not part of `mvn test`): MainActivity under
 * Robolectric with the relay settings pointed at -Drelay.url, a screenshot of each tab in
 * target/screens and each tab's text on standard output.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
class AppRun {
    /**
     * The empty rule launches nothing itself; it attaches to the activity that
     * AppTestSupport.launch starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Without the property, both URLs point at a free loopback port where nothing listens.
        val relayUrl = System.getProperty("relay.url") ?: AppTestSupport.closedUrl()
        AppTestSupport.pointSettingsAt(tailscaleUrl = relayUrl, cloudRelayUrl = relayUrl)
        AppTestSupport.grantPermissions()
        val activity = AppTestSupport.launch().get()
        val screens = File("target/screens").apply { mkdirs() }
        Thread.sleep(1500) // the start-up OTA check
        for (tab in TopNavTab1315.entries) {
            // The click helper waits for idle, so the drawing below shows the newly selected tab.
            compose.click(tab.label)
            val view = activity.window.decorView
            // The bitmap takes the decor view's size, which the @Config qualifiers set, and the
            // NATIVE graphics mode lets draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(screens, "${tab.areaId}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("===== ${tab.label} (target/screens/${tab.areaId}.png)")
            // Each node's Text entries are joined with spaces into one printed line, and a node
            // without a Text property prints nothing.
            compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { println(it) }
            }
        }
    }
}
