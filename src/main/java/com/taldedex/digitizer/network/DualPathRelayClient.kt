/*
 * Sends scan jobs over two HTTP routes in a fixed order: a direct address with short timeouts
 * first, then a cloud relay. A job that neither route answers is kept in a bounded in-memory
 * queue, mirrored as JSON files in localQueueDir. submitScanJob validates the request and calls
 * postJsonToEndpoint for each route. That helper returns null when a route is unreachable or gives
 * a non-2xx, non-4xx status, so the caller moves on; enqueueOffline is the last step. The same
 * class exchanges a Supabase PKCE code for a session and handles OTA checks: checkOtaUpdate probes
 * releases.json through parseOtaReleasesJson, and downloadOtaApkToCache fetches and hashes the
 * APK. The offline queue is the only shared mutable state, and every network method runs on
 * Dispatchers.IO.
 */
package com.taldedex.digitizer.network

import com.taldedex.digitizer.BuildConfig
import com.taldedex.digitizer.model.AuthSession1315
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.model.DigitizerValidation
import com.taldedex.digitizer.model.ScanJobRequest
import com.taldedex.digitizer.model.SupabasePkceAuth
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The URLs and the token are mutable vars read at each call, so a change applies to the next
 * submission or OTA check. A null localQueueDir keeps the offline queue in memory only.
 */
class DualPathRelayClient(
    var tailscaleUrl: String = "http://203.0.113.10:8787/api/jobs",
    var cloudRelayUrl: String = "https://scan.relay-host.example/api/jobs",
    var bearerToken: String = "dev-local-token",
    private val localQueueDir: File? = null
) {
    companion object {
        /**
         * Upper bound on the offline queue; enqueueOffline evicts the oldest entries so the size
         * never exceeds it after an add.
         */
        const val MAX_OFFLINE_QUEUED_JOBS = 3
        /**
         * The short connect timeout on the direct route keeps the wait before falling back to the
         * cloud relay at about 1.5 s. checkOtaUpdate reuses it and doubles it for reads.
         */
        const val TAILSCALE_CONNECT_TIMEOUT_MS = 1500
        const val TAILSCALE_READ_TIMEOUT_MS = 4000
        const val CLOUD_CONNECT_TIMEOUT_MS = 5000
        const val CLOUD_READ_TIMEOUT_MS = 8000
    }

    /**
     * CopyOnWriteArrayList lets the getters copy a stable snapshot while a submission on the IO
     * dispatcher modifies the list. Index 0 is the oldest entry and is evicted first.
     */
    private val offlineQueue = CopyOnWriteArrayList<ScanJobRequest>()

    /** Count of Scan Jobs currently held in Local Offline Queue */
    fun getOfflineQueuedCount(): Int = offlineQueue.size

    /** Snapshot of queued Scan Jobs */
    fun getOfflineQueuedJobs(): List<ScanJobRequest> = offlineQueue.toList()

    /** Clears the Offline Queue and deletes the persisted job files; returns the number of jobs cleared */
    fun clearOfflineQueue(): Int {
        // The size is captured before clearing, so the return value is the number of jobs removed
        // from memory.
        val cleared = offlineQueue.size
        offlineQueue.clear()
        try {
            if (localQueueDir != null && localQueueDir.exists()) {
                // Deletes every entry that listFiles returns, whatever its name. File errors are
                // swallowed, so the in-memory clear stands either way.
                localQueueDir.listFiles()?.forEach { it.delete() }
            }
        } catch (_: Throwable) { }
        return cleared
    }

    /**
     * Exchanges a Supabase PKCE authorization code and its verifier for an
     * AuthSession via [supabaseUrl]'s /auth/v1/token?grant_type=pkce endpoint.
     *
     * Returns null (never throws) if the exchange fails (network error,
     * non-2xx or malformed response).
     */
    suspend fun exchangeSupabasePkceCode(
        supabaseUrl: String = "",
        supabaseAnonKey: String = "",
        authCode: String,
        codeVerifier: String
    ): AuthSession1315? = withContext(Dispatchers.IO) {
        val endpoint = supabaseUrl.trim().trimEnd('/')
        val tokenUrl = "$endpoint/auth/v1/token?grant_type=pkce"
        var conn: HttpURLConnection? = null
        try {
            // The body is built inside the try, so a failure while building it also ends in null.
            val bodyJson = SupabasePkceAuth.buildPkceTokenExchangeBody(authCode, codeVerifier).toString()
            conn = URL(tokenUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.doInput = true
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // The apikey header is sent only for a non-blank key, trimmed of surrounding
            // whitespace.
            if (supabaseAnonKey.isNotBlank()) {
                conn.setRequestProperty("apikey", supabaseAnonKey.trim())
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(bodyJson)
                w.flush()
            }
            // Reading responseCode sends the request and blocks until a status arrives or a
            // timeout fires. A non-2xx status returns null without reading the error body.
            val code = conn.responseCode
            if (code in 200..299) {
                val responseText = conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // JSONObject throws on empty or malformed text, and the catch below turns that
                // into null. Otherwise the result of parseTokenResponse is returned as is.
                SupabasePkceAuth.parseTokenResponse(JSONObject(responseText))
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        } finally {
            // Runs on every path, including the early null results.
            conn?.disconnect()
        }
    }

    /**
     * Returns a result on every path instead of throwing. Validation failures report 400 or 403 on
     * the TAILSCALE_DIRECT route without any network call. After that come the two routes in
     * order, then the offline queue with a 503. The last field is the queue size at the moment of
     * return.
     */
    suspend fun submitScanJob(request: ScanJobRequest): RelaySubmissionResult = withContext(Dispatchers.IO) {
        DigitizerDiagnosticsLog.append("UPLOAD", "Submitting job ${request.jobId} (slug=${request.slug}, " +
            "title='${request.objectTitle}', photos=${request.capturedPhotoCount}, mode=${request.captureMode.wireValue})")
        // Both values are checked because jobId also becomes the queue file name and the
        // idempotency header value.
        if (!DigitizerValidation.isValidSlug(request.slug) || !DigitizerValidation.isValidSlug(request.jobId)) {
            val msg = "Rejected: slug/job_id must match ^[a-z0-9_]{3,64}$ without path traversal"
            DigitizerDiagnosticsLog.append("UPLOAD", msg)
            return@withContext RelaySubmissionResult(
                false, RelayRoute.TAILSCALE_DIRECT, tailscaleUrl, 400, request.jobId,
                "rejected_invalid_slug", msg, offlineQueue.size
            )
        }
        // Consent is demanded only for categories whose requiresBiometricConsent flag is set.
        if (request.category.requiresBiometricConsent && !request.biometricConsentGranted) {
            val msg = "Avatar scan requires explicit on-screen biometric consent before upload"
            DigitizerDiagnosticsLog.append("UPLOAD", msg)
            return@withContext RelaySubmissionResult(
                false, RelayRoute.TAILSCALE_DIRECT, tailscaleUrl, 403, request.jobId,
                "rejected_missing_biometric_consent", msg, offlineQueue.size
            )
        }
        // The payload is serialized once and reused for both routes and the queue file, so all of
        // them carry identical text.
        val payloadJson = request.toJsonString(2)
        // A success or 4xx answer is final; only an unreachable route or 5xx falls through to the next one
        val tailscaleResult = postJsonToEndpoint(
            tailscaleUrl, payloadJson, bearerToken,
            TAILSCALE_CONNECT_TIMEOUT_MS, TAILSCALE_READ_TIMEOUT_MS, RelayRoute.TAILSCALE_DIRECT, request.jobId
        )
        // For example, a 409 from the direct route is returned at once and the cloud relay is
        // never tried. A 503 or a refused connection yields null and falls through to the cloud
        // route.
        if (tailscaleResult != null && (tailscaleResult.ok || tailscaleResult.httpStatus in 400..499)) {
            DigitizerDiagnosticsLog.append("UPLOAD", "Submitted job ${request.jobId} via Tailscale " +
                "($tailscaleUrl) -> HTTP ${tailscaleResult.httpStatus} (${tailscaleResult.jobStatus})")
            return@withContext tailscaleResult
        }
        val cloudResult = postJsonToEndpoint(
            cloudRelayUrl, payloadJson, bearerToken,
            CLOUD_CONNECT_TIMEOUT_MS, CLOUD_READ_TIMEOUT_MS, RelayRoute.CLOUD_RELAY, request.jobId
        )
        if (cloudResult != null && (cloudResult.ok || cloudResult.httpStatus in 400..499)) {
            DigitizerDiagnosticsLog.append("UPLOAD", "Submitted job ${request.jobId} via Cloud Relay " +
                "($cloudRelayUrl) -> HTTP ${cloudResult.httpStatus} (${cloudResult.jobStatus})")
            return@withContext cloudResult
        }
        // Reaching here means both routes gave null: an exception, a timeout, or a status outside
        // 200..499.
        enqueueOffline(request, payloadJson)
        // The count is taken after enqueueing. With two other jobs queued, a new one shows 3/3; a
        // fourth also shows 3/3 because the oldest was evicted.
        val offlineMsg = "Tailscale (${TAILSCALE_CONNECT_TIMEOUT_MS}ms) & Cloud Relay unreachable · " +
            "Queued locally (${offlineQueue.size}/$MAX_OFFLINE_QUEUED_JOBS)"
        DigitizerDiagnosticsLog.append("UPLOAD",
            "Job ${request.jobId} queued offline: $offlineMsg")
        RelaySubmissionResult(
            false, RelayRoute.OFFLINE_LOCAL_QUEUE, "local://offline-queue/${request.jobId}",
            503, request.jobId, "queued_offline", offlineMsg, offlineQueue.size
        )
    }

    /**
     * Removing any entry with the same jobId first makes a resubmission replace the old one and
     * move to the end, not duplicate it. Its file is overwritten below under the same name.
     */
    private fun enqueueOffline(request: ScanJobRequest, payloadJson: String) {
        offlineQueue.removeAll { it.jobId == request.jobId }
        while (offlineQueue.size >= MAX_OFFLINE_QUEUED_JOBS) {
            val evicted = offlineQueue.removeAt(0)
            // The evicted job's file is deleted so the directory keeps matching the in-memory
            // queue.
            if (localQueueDir != null) File(localQueueDir, "${evicted.jobId}.json").delete()
        }
        offlineQueue.add(request)
        // Write failures are swallowed; the job still stays queued in memory.
        try {
            if (localQueueDir != null) {
                if (!localQueueDir.exists()) localQueueDir.mkdirs()
                File(localQueueDir, "${request.jobId}.json")
                    .writeText(payloadJson, Charsets.UTF_8)
            }
        } catch (_: Throwable) { }
    }

    /**
     * Produces a result only for 2xx and 4xx statuses. Other statuses and any exception give null,
     * which submitScanJob treats as a signal to try the next route.
     */
    private fun postJsonToEndpoint(
        endpointUrl: String, payloadJson: String, token: String,
        connectTimeoutMs: Int, readTimeoutMs: Int, route: RelayRoute, jobId: String
    ): RelaySubmissionResult? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(endpointUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doInput = true
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
            // The same jobId is sent on every route, so repeated posts of one job carry the same
            // key.
            conn.setRequestProperty("X-Letzi-Idempotency-Key", jobId)
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w -> w.write(payloadJson); w.flush() }
            val code = conn.responseCode
            // For non-2xx statuses HttpURLConnection throws on inputStream, so errorStream is used
            // instead. It can be null, which gives empty text.
            val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            when {
                code in 200..299 -> {
                    // An unparsable 2xx body still counts as success, with the status falling back
                    // to "queued".
                    val body = try { JSONObject(responseText) } catch (_: Throwable) { JSONObject() }
                    // For example, {"job":{"status":"accepted"}} gives "accepted", while a body
                    // with no "job" object gives "queued".
                    val returnedStatus = body.optJSONObject("job")?.optString("status", "queued") ?: "queued"
                    RelaySubmissionResult(true, route, endpointUrl, code, jobId, returnedStatus,
                        "Submitted via ${route.label} · HTTP $code · status=$returnedStatus",
                        offlineQueue.size)
                }
                code in 400..499 -> RelaySubmissionResult(
                    false, route, endpointUrl, code, jobId, "failed_http_$code",
                    "Relay HTTP $code from ${route.label}", offlineQueue.size
                )
                else -> null
            }
        } catch (_: Throwable) { null } finally { conn?.disconnect() }
    }

    /**
     * Probes the Tailscale and Cloud Relay contracts/releases.json endpoints in
     * order and returns the first successfully parsed release info, logging each
     * probe to the Diagnostics log. Falls back to the local build when no
     * endpoint answers with usable metadata.
     */
    suspend fun checkOtaUpdate(currentBuild: Int = BuildConfig.BUILD_NUMBER): OtaReleaseInfo = withContext(Dispatchers.IO) {
        val tailscaleBase = tailscaleUrl.substringBefore("/api/").trimEnd('/')
        val cloudBase = cloudRelayUrl.substringBefore("/api/").trimEnd('/')
        val candidates = listOf(
            Triple("$tailscaleBase/contracts/releases.json", "$tailscaleBase/letzi-digitizer-debug.apk", "Tailscale (relay-node)"),
            Triple("$cloudBase/contracts/releases.json", "$cloudBase/letzi-digitizer-debug.apk", "Cloud Relay (scan.relay-host.example)")
        )
        // The direct route is probed first, and the first result that parses wins.
        for ((releasesUrl, defaultApkUrl, sourceLabel) in candidates) {
            var conn: HttpURLConnection? = null
            try {
                // The timeout is picked by label prefix, and the read timeout is doubled: 1500
                // becomes 3000, and 5000 becomes 10000.
                val timeout = if (sourceLabel.startsWith("Tailscale")) TAILSCALE_CONNECT_TIMEOUT_MS else CLOUD_CONNECT_TIMEOUT_MS
                conn = URL(releasesUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = timeout
                conn.readTimeout = timeout * 2
                conn.setRequestProperty("Accept", "application/json")
                val code = conn.responseCode
                if (code in 200..299) {
                    val raw = conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    // A 2xx whose JSON yields null is not logged, and the loop moves on to the
                    // next candidate.
                    val info = parseOtaReleasesJson(raw, currentBuild, defaultApkUrl, sourceLabel)
                    if (info != null) {
                        DigitizerDiagnosticsLog.append("", "Probing $releasesUrl -> Build ${info.remoteBuild} (${info.remoteVersion}) vs local Build $currentBuild · updateAvailable=${info.updateAvailable}")
                        return@withContext info
                    }
                } else {
                    DigitizerDiagnosticsLog.append("", "Probing $releasesUrl -> HTTP $code")
                }
            } catch (t: Throwable) {
                DigitizerDiagnosticsLog.append("", "Probing $releasesUrl -> unreachable (${t.javaClass.simpleName})")
            } finally {
                conn?.disconnect()
            }
        }
        // The fallback reports the remote build equal to the local one, updateAvailable false, no
        // hash, and an APK URL on the cloud base.
        DigitizerDiagnosticsLog.append("", "All OTA endpoints offline · Using local Build $currentBuild")
        return@withContext OtaReleaseInfo(
            currentBuild,
            currentBuild,
            "",
            "Up to date on Build $currentBuild",
            "$cloudBase/letzi-digitizer-debug.apk",
            null,
            false,
            "Local Bundle",
            "Build $currentBuild (2026.10.18.4) is current · Ready for OTA pull from relay-node / scan.relay-host.example"
        )
    }

    /**
     * Reads only the first element of "releases" as the newest release. Returns null when the
     * array is missing or empty, or when any parse step throws.
     */
    fun parseOtaReleasesJson(
        rawJson: String,
        currentBuild: Int,
        defaultApkUrl: String,
        sourceLabel: String
    ): OtaReleaseInfo? {
        return try {
            val root = JSONObject(rawJson)
            val releasesArray = root.optJSONArray("releases") ?: return null
            if (releasesArray.length() == 0) return null
            val newest = releasesArray.getJSONObject(0)
            // A missing build defaults to currentBuild, which makes updateAvailable false.
            val remoteVersionCode = newest.optInt("build", currentBuild)
            val remoteVersionName = newest.optString("version", "")
            val remoteTitle = newest.optString("title", "Letzi Digitizer Build $remoteVersionCode")
            // ifBlank also covers an apkUrl key that is present but empty, which optString would
            // return as "".
            val apkUrl = newest.optString("apkUrl", defaultApkUrl).ifBlank { defaultApkUrl }
            // The hash is kept only at exactly 64 characters, the length of a hex SHA-256; the
            // characters themselves are not checked.
            val apkSha256 = newest.optString("apkSha256", "").let { if (it.length == 64) it else null }
            // The comparison is strict: remote 42 against local 42 is up to date, while remote 43
            // is an update.
            val updateAvailable = remoteVersionCode > currentBuild
            val statusDescription = if (updateAvailable) {
                "OTA UPDATE AVAILABLE: Build $remoteVersionCode ($remoteVersionName) via $sourceLabel"
            } else {
                "Up to date (Build $currentBuild == remote Build $remoteVersionCode · $sourceLabel)"
            }
            OtaReleaseInfo(
                currentBuild,
                remoteVersionCode,
                remoteVersionName,
                remoteTitle,
                apkUrl,
                apkSha256,
                updateAvailable,
                sourceLabel,
                statusDescription
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Downloads the APK at [apkUrl] into [cacheDir] and verifies its SHA-256
     * against [expectedSha256] when one is given. Returns the local APK file on
     * success, or null on HTTP error, hash mismatch, a too-small file or a
     * network error.
     */
    suspend fun downloadOtaApkToCache(
        cacheDir: File,
        apkUrl: String,
        expectedSha256: String? = null
    ): File? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            DigitizerDiagnosticsLog.append("", "Downloading APK from $apkUrl ...")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // A fixed file name means each download overwrites the previous one.
            val localApk = File(cacheDir, "letzi-digitizer-ota.apk")
            conn = URL(apkUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CLOUD_CONNECT_TIMEOUT_MS
            conn.readTimeout = 30000
            if (conn.responseCode !in 200..299) {
                DigitizerDiagnosticsLog.append("", "APK download failed -> HTTP ${conn.responseCode}")
                return@withContext null
            }
            // The hash is updated while streaming, so the file is never re-read to verify it.
            val digest = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { input ->
                localApk.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var read: Int
                    // read returns -1 at end of stream, which ends the loop; each chunk is hashed
                    // and written with the same length.
                    while (input.read(buffer).also { read = it } > 0) {
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Gives lowercase hex with two digits per byte, so 0x0a becomes "0a" and the whole
            // string is 64 characters.
            val computedSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // Verification is skipped when no hash is given or it is blank. Otherwise the
            // comparison is case-insensitive after trimming.
            if (!expectedSha256.isNullOrBlank() && !computedSha256.equals(expectedSha256.trim(), ignoreCase = true)) {
                DigitizerDiagnosticsLog.append("", "APK SHA-256 mismatch (expected $expectedSha256, actual $computedSha256)")
                localApk.delete()
                return@withContext null
            }
            // Files under 1024 bytes are rejected even when the hash matched or no hash was given.
            if (localApk.length() < 1024) {
                localApk.delete()
                return@withContext null
            }
            DigitizerDiagnosticsLog.append("", "Downloaded verified APK (${localApk.length() / 1024} KB · SHA-256 ${computedSha256.take(12)}...)")
            localApk
        } catch (t: Throwable) {
            // Any exception is logged only by its class name, and null is returned.
            DigitizerDiagnosticsLog.append("", "APK download error: ${t.javaClass.simpleName}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
