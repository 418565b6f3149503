/*
 * Follows the over-the-air update path end to end. A local RelayStub serves a releases.json naming
 * build 5 and an APK file, and the app is pointed at it and launched. Each test taps UPDATE on the
 * banner and inspects the intent the app starts. A matching SHA-256 must yield an installer intent
 * for the cached file, a mismatch a browser intent for the APK URL, and with no relay running the
 * local build is shown as current.
 */
package com.taldedex.digitizer

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.AppTestSupport.waitForText
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import stubs.RelayStub

@RunWith(AndroidJUnit4::class)
class OtaTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val relayDir = Files.createTempDirectory("relay")
    /**
     * Fixed, varied bytes, so the download can be compared byte for byte and its digest is
     * reproducible.
     */
    private val apk = ByteArray(8192) { (it * 31).toByte() }
    /**
     * Stays null in tests that start no relay, which tearDown tolerates.
     */
    private var relay: HttpServer? = null

    @After fun tearDown() {
        relay?.stop(0)
    }

    /** The stand-in serves build 5; its listed SHA-256 is the APK's own unless [sha256] is given. */
    private fun launchWithBuild5(sha256: String? = null): Pair<ActivityController<MainActivity>, String> {
        val port = AppTestSupport.freePort()
        val apkUrl = "http://127.0.0.1:$port/letzi-digitizer-debug.apk"
        // Lowercase hex of the APK's digest, the form the release entry lists.
        val realSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        Files.write(relayDir.resolve("letzi-digitizer-debug.apk"), apk)
        Files.writeString(
            relayDir.resolve("releases.json"),
            """{"releases":[{"build":5,"version":"2026.10.19.5","title":"Faster uploads","apkUrl":"$apkUrl","apkSha256":"${sha256 ?: realSha}"}]}""",
        )
        relay = RelayStub.start(port, relayDir, "YOUR_PAIRING_TOKEN")
        AppTestSupport.pointSettingsAt(tailscaleUrl = "http://127.0.0.1:$port/api/jobs")
        return AppTestSupport.launch() to apkUrl
    }

    private fun ActivityController<MainActivity>.awaitStartedIntent(): Intent {
        var started: Intent? = null
        // Polls for up to 10 s. waitUntil throws on timeout, so started is set by the time the !!
        // below runs.
        compose.waitUntil(10_000) { AppTestSupport.nextViewIntent(get()).also { started = it } != null }
        return started!!
    }

    @Test fun build5ShowsTheBannerAndUpdateHandsTheVerifiedApkToTheInstaller() {
        val (controller, _) = launchWithBuild5()
        compose.waitForText("UPDATE AVAILABLE · Build 5 (2026.10.19.5) · Faster uploads")
        compose.click("UPDATE")
        val install = controller.awaitStartedIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK reaches the installer through the app's FileProvider content URI, not a file
        // path, and the cached copy must equal the served bytes.
        assertEquals("content://com.taldedex.digitizer.fileprovider/ota/letzi-digitizer-ota.apk", install.dataString)
        assertArrayEquals(apk, File(controller.get().cacheDir, "letzi-digitizer-ota.apk").readBytes())
    }

    @Test fun aWrongSha256OpensTheApkUrlInTheBrowser() {
        // The listed digest no longer matches the served bytes, so the UPDATE tap must fall back
        // to opening the raw APK URL.
        val (controller, apkUrl) = launchWithBuild5(sha256 = "0".repeat(64))
        compose.waitForText("UPDATE AVAILABLE", substring = true)
        compose.click("UPDATE")
        val browser = controller.awaitStartedIntent()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(apkUrl, browser.dataString)
    }

    @Test fun withTheRelayDownTheLocalBuildIsCurrent() {
        // No relay is started here, so the release check reaches nothing and settings reports the
        // locally built version as current.
        AppTestSupport.pointSettingsAt()
        AppTestSupport.launch()
        compose.click("SETTINGS")
        compose.waitForText("Build 4 (2026.10.18.4) is current · Ready for OTA pull from relay-node / scan.relay-host.example")
    }
}
