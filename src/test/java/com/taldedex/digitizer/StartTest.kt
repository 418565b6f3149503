/*
 * Robolectric tests of the app's start screen: each launches the activity through AppTestSupport,
 * then checks the header, tab switching and the runtime permissions the activity requested, read
 * from Robolectric's activity shadow.
 */
package com.taldedex.digitizer

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.AppTestSupport.click
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * An empty rule sets no content of its own, so node queries only find something after
     * AppTestSupport.launch() has started the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = AppTestSupport.pointSettingsAt()

    @Test fun startShowsHeaderSwitchesTabsAndAsksForPermissions() {
        val controller = AppTestSupport.launch()
        compose.onNodeWithContentDescription("Letzi Digitizer 1315 brand mark").assertIsDisplayed()
        compose.onNodeWithText("SIGN IN").assertIsDisplayed()
        compose.onNodeWithText("GRANT PERMISSIONS").assertIsDisplayed()
        compose.click("3D LIBRARY")
        // assertExists, unlike assertIsDisplayed, also passes for a node that is composed but lies
        // outside the visible area.
        compose.onNodeWithText("3D OBJECT LIBRARY").assertExists()
        compose.click("SETTINGS")
        compose.onNodeWithText("RELEASE NOTES").assertExists()
        compose.click("CAPTURE")
        compose.onNodeWithText("CAPTURE MODE").assertExists()

        val request = shadowOf(controller.get()).lastRequestedPermission
        // The comparison is between lists, so the request must name exactly these four permissions
        // in this order.
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList(),
        )
        // Nothing in the test writes this file, so launching alone must create it.
        assertTrue(File(controller.get().filesDir, "logs/digitizer.log").exists())
    }

    @Test fun withTheCameraGrantedNothingIsAsked() {
        AppTestSupport.grantPermissions()
        val controller = AppTestSupport.launch()
        // Null means requestPermissions was never called during launch.
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        compose.onNodeWithText("TAKE PHOTO").assertExists()
    }
}
