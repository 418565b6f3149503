/*
 * Exercises DualPathRelayClient against real loopback HTTP servers and a temporary queue
 * directory, plus the JSON builders and parsers it relies on. Every job comes from request, which
 * fills its sensor fields from one shared LiveSensorTelemetryState, so only the varied arguments
 * matter. Each server is opened on an ephemeral port and stopped in a finally block.
 */
package com.taldedex.digitizer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taldedex.digitizer.model.CaptureMode
import com.taldedex.digitizer.model.ImuDepthTraceLog
import com.taldedex.digitizer.model.MorgartenPreset
import com.taldedex.digitizer.model.PlacementPayload
import com.taldedex.digitizer.model.ScanJobRequest
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.network.RelayRoute
import com.taldedex.digitizer.sensor.LiveSensorTelemetryState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.RelayStub

/** DualPathRelayClient's routing, offline queue and release parsing, and the job's JSON. */
@RunWith(AndroidJUnit4::class)
class RelayRulesTest {
    private val telemetry = LiveSensorTelemetryState()

    private fun request(jobId: String, slug: String = "mug_scan", title: String = "Mug", photos: Int = 2, prompt: String = "") =
        ScanJobRequest(
            jobId = jobId, slug = slug, category = SubjectCategory.PROP, captureMode = CaptureMode.PHOTO_ORBIT,
            createdAtIso = "2026-12-16T10:00:00Z", biometricConsentGranted = false,
            dimensionsMeters = telemetry.estimatedBoundingBox, metricCalibration = telemetry.metricCalibration,
            placement = PlacementPayload(
                preset = MorgartenPreset.TALDEDEX_HQ, gpsWgs84 = telemetry.gpsWgs84, swissLv95 = telemetry.swissLv95,
                vimorLocal = MorgartenPreset.TALDEDEX_HQ.vimorLocal, naturalLanguagePrompt = prompt,
            ),
            imuDepthTrace = ImuDepthTraceLog(jobId = jobId, slug = slug, captureMode = CaptureMode.PHOTO_ORBIT,
                videoStartElapsedRealtimeNs = 0L, samples = emptyList()),
            objectTitle = title, capturedPhotoCount = photos,
        )

    /**
     * Binds to loopback on port 0 so the OS picks a free port. Every path answers with the given
     * status and no body (-1), and the caller must stop the server.
     */
    private fun answering(status: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
        }

    @Test fun routesFallThroughOnlyOnUnreachableOr5xx() = runBlocking {
        val failing = answering(503)
        val relayDir = Files.createTempDirectory("relay")
        val relay = RelayStub.start(0, relayDir, "t")
        val relayUrl = "http://127.0.0.1:${relay.address.port}/api/jobs"
        try {
            // The first URL answers 503, so the client falls through to the second URL and reports
            // CLOUD_RELAY.
            val viaCloud = DualPathRelayClient("http://127.0.0.1:${failing.address.port}/api/jobs", relayUrl, "t")
                .submitScanJob(request("job_one"))
            assertTrue(viaCloud.ok)
            assertEquals(RelayRoute.CLOUD_RELAY, viaCloud.route)

            // A 4xx answer is final: the working cloud relay is not tried.
            val refused = DualPathRelayClient(relayUrl, relayUrl, "wrong").submitScanJob(request("job_two"))
            // Both routes point at the same reachable relay. The wrong token earns a 401 on the
            // first route, and the result keeps that route.
            assertEquals(RelayRoute.TAILSCALE_DIRECT, refused.route)
            assertEquals(401, refused.httpStatus)

            // A slug that climbs out of its directory is rejected, and no job file appears in the
            // relay's jobs folder.
            val invalid = DualPathRelayClient(relayUrl, relayUrl, "t").submitScanJob(request("job_three", slug = "../etc"))
            assertEquals("rejected_invalid_slug", invalid.jobStatus)
            assertFalse(relayDir.resolve("jobs/job_three.json").toFile().exists())
        } finally {
            failing.stop(0)
            relay.stop(0)
        }
    }

    @Test fun theOfflineQueueKeepsTheNewestThreeJobs() = runBlocking {
        val queueDir = Files.createTempDirectory("queue").toFile()
        val closed = AppTestSupport.closedUrl()
        // Both routes point at a closed port, so every submit fails and lands in queueDir.
        val client = DualPathRelayClient(closed, closed, "t", queueDir)
        listOf("job_a", "job_b", "job_c", "job_b", "job_d").forEach { client.submitScanJob(request(it)) }
        // Five submits with one repeated: the cap keeps three, and job_b counts by its later
        // submission, just before job_d.
        assertEquals(listOf("job_b", "job_d"), client.getOfflineQueuedJobs().map { it.jobId }.takeLast(2))
        assertEquals(3, client.getOfflineQueuedCount())
        // clearOfflineQueue returns how many jobs it removed, and their files go with them.
        assertEquals(3, client.clearOfflineQueue())
        assertTrue(queueDir.list()!!.isEmpty())
    }

    @Test fun theJobJson() {
        val json = request("job_json", title = " ", photos = 0, prompt = "place\u0007 it by the barn " + "x".repeat(300)).toJsonObject()
        // A blank title falls back to the slug, and zero photos is reported as one.
        assertEquals("mug_scan", json.getString("title"))
        assertEquals(1, json.getInt("captured_photo_count"))
        assertEquals("bottom_center", json.getString("pivot"))
        val placement = json.getJSONObject("placement")
        assertEquals("taldedex_hq", placement.getString("preset"))
        val prompt = placement.getString("natural_language_prompt")
        // The prompt is cut to 280 characters. The control character is dropped without leaving a
        // doubled space, as the startsWith check shows.
        assertEquals(280, prompt.length)
        assertTrue(prompt.startsWith("place it by the barn"))
        assertEquals("tof_arcore_fused", json.getJSONObject("metric_calibration").getString("primary_source"))
    }

    @Test fun releasesJsonRules() {
        val client = DualPathRelayClient()
        val sha = "a".repeat(64)
        // Build 5 beats the local 4 and carries a 64-character digest. The apkUrl argument is used
        // because the entry lists none.
        val newer = client.parseOtaReleasesJson(
            """{"releases":[{"build":5,"version":"v5","apkSha256":"$sha"},{"build":9}]}""", 4, "http://h/d.apk", "Relay",
        )!!
        assertTrue(newer.updateAvailable)
        // The later build-9 entry, which has no other fields, does not become the remote build.
        assertEquals(5, newer.remoteBuild)
        assertEquals("http://h/d.apk", newer.apkUrl)
        assertEquals(sha, newer.apkSha256)
        // An equal build means no update, and a malformed digest such as "short" becomes null.
        val same = client.parseOtaReleasesJson("""{"releases":[{"build":4,"apkSha256":"short"}]}""", 4, "u", "Relay")!!
        assertFalse(same.updateAvailable)
        assertNull(same.apkSha256)
        // An empty release list and unparseable text both give null rather than a result.
        assertNull(client.parseOtaReleasesJson("""{"releases":[]}""", 4, "u", "Relay"))
        assertNull(client.parseOtaReleasesJson("not json", 4, "u", "Relay"))
    }
}
