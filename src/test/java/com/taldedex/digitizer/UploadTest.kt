/*
 * Robolectric tests of the upload flow against a local RelayStub server, which stores each
 * accepted job body as a JSON file under a temporary directory that the tests then read back.
 * startRelay takes a free port, starts the stub and returns its jobs URL. A test hands that URL to
 * AppTestSupport.pointSettingsAt as the tailscale URL or types it into the cloud relay setting,
 * and tearDown stops the server. The cases cover a direct upload, fallback to the cloud relay, the
 * offline queue when neither route is reachable, the avatar consent check and a refused token.
 */
package com.taldedex.digitizer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.AppTestSupport.waitForText
import com.taldedex.digitizer.ui.PREF_CLOUD_RELAY_URL
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.RelayStub

@RunWith(AndroidJUnit4::class)
class UploadTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit creates a new instance for each test, so every test gets its own empty directory; the
     * stub creates jobs/ inside it only when it stores the first job.
     */
    private val relayDir = Files.createTempDirectory("relay")
    private var relay: HttpServer? = null

    /**
     * The default matches the stub's own default, and the app's requests are expected to carry it;
     * passing another token makes the stub's Bearer check fail with 401.
     */
    private fun startRelay(token: String = "YOUR_PAIRING_TOKEN"): String {
        val port = AppTestSupport.freePort()
        relay = RelayStub.start(port, relayDir, token)
        return "http://127.0.0.1:$port/api/jobs"
    }

    @Before fun setUp() = AppTestSupport.grantPermissions()

    @After fun tearDown() {
        // Relay stays null in tests that never start one; stop(0) closes the server without
        // waiting for open exchanges.
        relay?.stop(0)
    }

    private fun captureAndUpload(name: String) {
        AppTestSupport.launch()
        compose.onNodeWithText("Object Name", substring = true).performScrollTo().performTextInput(name)
        compose.onNodeWithText("Description", substring = true).performScrollTo().performTextInput("Blue glaze")
        compose.click("TAKE PHOTO")
        compose.click("UPLOAD")
    }

    @Test fun anUploadReachesTheRelayAndTheLibrary() {
        AppTestSupport.pointSettingsAt(tailscaleUrl = startRelay())
        captureAndUpload("Ceramic Mug")
        // The status at the end comes from the stub's reply, which always says queued for an
        // accepted job.
        compose.waitForText("Submitted via Tailscale Direct (workstation.example:8787) · HTTP 200 · status=queued")
        // single() fails unless there is exactly one job file; the stub keeps one file per job_id,
        // so a repeated post of the same job would not add a second.
        val job = JSONObject(relayDir.resolve("jobs").toFile().listFiles()!!.single().readText())
        assertEquals("Ceramic Mug", job.getString("title"))
        assertEquals("Blue glaze", job.getString("description"))
        assertEquals("prop", job.getString("category"))
        assertEquals(1, job.getInt("captured_photo_count"))
        assertEquals("ceramic_mug", job.getString("slug"))
        compose.onNodeWithText("IDLE").assertExists()
        compose.click("3D LIBRARY")
        compose.onNodeWithText("Ceramic Mug").assertExists()
        compose.onNodeWithText("Object / Prop · queued").assertExists()
    }

    @Test fun aClosedTailscaleRouteFallsThroughToTheCloudRelaySetInSettings() {
        AppTestSupport.pointSettingsAt()
        val relayUrl = startRelay()
        AppTestSupport.launch()
        compose.click("SETTINGS")
        compose.onNodeWithText("Cloud Relay Fallback URL", substring = true).performScrollTo().performTextReplacement(relayUrl)
        // The typed URL must already be in preferences before the screen is left.
        assertEquals(relayUrl, AppTestSupport.prefs.getString(PREF_CLOUD_RELAY_URL, null))
        compose.click("CAPTURE")
        compose.click("UPLOAD")
        compose.waitForText("Route Cloud Relay (relay.example)")
        assertEquals(1, relayDir.resolve("jobs").toFile().list()!!.size)
    }

    @Test fun withBothRoutesClosedTheJobIsQueuedOfflineUntilCleared() {
        AppTestSupport.pointSettingsAt()
        captureAndUpload("Garden Statue")
        compose.waitForText("Offline queue 1/3")
        compose.onNodeWithText("FAILED").assertExists()
        val queueDir = File(AppTestSupport.app.filesDir, "offline_queue")
        // One file per queued job is expected, and clearing the queue must delete it.
        assertEquals(1, queueDir.list()!!.size)
        compose.click("3D LIBRARY")
        compose.onNodeWithText("Object / Prop · queued_offline").assertExists()
        compose.click("SETTINGS")
        compose.onNodeWithText("Offline queue 1/3").assertExists()
        compose.click("CLEAR QUEUE")
        compose.onNodeWithText("Offline queue 0/3").assertExists()
        assertTrue(queueDir.list()!!.isEmpty())
    }

    @Test fun anAvatarWithoutConsentIsRejected() {
        AppTestSupport.pointSettingsAt(tailscaleUrl = startRelay())
        AppTestSupport.launch()
        compose.click("Person / Avatar")
        compose.click("UPLOAD")
        compose.waitForText("Avatar scan requires explicit on-screen biometric consent before upload")
        // The stub creates jobs/ only when it stores a job, so its absence proves that no upload
        // was accepted.
        assertTrue(!relayDir.resolve("jobs").toFile().exists())
    }

    @Test fun aWrongTokenShowsTheRelaysRefusal() {
        AppTestSupport.pointSettingsAt(tailscaleUrl = startRelay(token = "another-pairing-token"))
        captureAndUpload("Ceramic Mug")
        compose.waitForText("Relay HTTP 401 from Tailscale Direct (workstation.example:8787)")
    }
}
