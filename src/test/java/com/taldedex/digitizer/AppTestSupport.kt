/*
 * Gives the Robolectric tests one way to start the app. They write the connection preferences,
 * then grant runtime permissions on the shadow application, then launch MainActivity, in that
 * order. The Compose extensions find nodes, click them and wait for them by their visible text.
 */
package com.taldedex.digitizer

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.taldedex.digitizer.ui.PREFS_NAME
import com.taldedex.digitizer.ui.PREF_CLOUD_RELAY_URL
import com.taldedex.digitizer.ui.PREF_SUPABASE_URL
import com.taldedex.digitizer.ui.PREF_TAILSCALE_URL
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starting the app the way Android does, with every address pointed at this machine. */
object AppTestSupport {
    /**
     * Looked up on each access, so it always returns the application of the test that is running.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Port 0 lets the system pick a free port, and use closes the socket at once, so the port
     * number is known but nothing is bound to it.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A loopback URL on which nothing listens. */
    fun closedUrl(path: String = "/api/jobs"): String = "http://127.0.0.1:${freePort()}$path"

    /**
     * Each default calls closedUrl separately, so every address gets its own port. commit writes
     * synchronously, so the values are stored before a later launch.
     */
    fun pointSettingsAt(tailscaleUrl: String = closedUrl(), cloudRelayUrl: String = closedUrl(), supabaseUrl: String = closedUrl("")) {
        prefs.edit()
            .putString(PREF_TAILSCALE_URL, tailscaleUrl)
            .putString(PREF_CLOUD_RELAY_URL, cloudRelayUrl)
            .putString(PREF_SUPABASE_URL, supabaseUrl)
            .commit()
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * setup() moves the activity through create, start and resume and makes it visible; callers
     * take the activity with get().
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** The next activity the app started, passing over the permission request. */
    fun nextViewIntent(activity: MainActivity): Intent? {
        val shadow = shadowOf(activity)
        // Skips every queued permission request, then takes the next started activity, or null
        // when none is queued.
        while (shadow.peekNextStartedActivity()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) shadow.nextStartedActivity
        return shadow.nextStartedActivity
    }

    fun ComposeTestRule.click(text: String) {
        // onNodeWithText needs exactly one match. Scrolling first reaches nodes below the fold,
        // and waitForIdle lets the click's recomposition finish before the caller checks anything.
        onNodeWithText(text).performScrollTo().performClick()
        waitForIdle()
    }

    /**
     * Polls for up to 10 s and throws if no node with the text appears.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
