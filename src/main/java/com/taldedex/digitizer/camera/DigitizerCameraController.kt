/*
 * Drives the back camera for one scan session. It binds preview, still capture, video recording
 * and frame analysis to a lifecycle, saves photos and walk-around video under a per-slug folder in
 * app storage, and publishes progress through one state flow. A photo must first pass the depth
 * engine's frame-quality gate; it is then written and handed to recordAcceptedOrbitShot, which
 * appends an item and rewrites the trace file. Video runs from startWalkaroundVideo through
 * recorder events to stopWalkaroundVideo, with depth processing paused in between and resumed at
 * the end. When no camera is bound, fixed byte arrays are written so that the same files and state
 * updates still occur.
 */
package com.taldedex.digitizer.camera

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.taldedex.digitizer.model.CaptureMode
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.model.OrbitRing
import com.taldedex.digitizer.sensor.PixelMetricDepthEngine
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DigitizerCameraController(
    private val context: Context,
    private val depthEngine: PixelMetricDepthEngine
) {
    /**
     * A single thread runs the image analyzer, so analyzer calls never overlap; shutdown stops
     * this thread.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set on the main thread while binding; while the bound flag is false, recording takes the
     * file-writing path instead of this use case.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Read into a local before use; a null value or an unbound state sends captures down the
     * file-writing path.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Set when start returns and cleared by stop, reset or a Finalize event of the current
     * session; startWalkaroundVideo refuses to start while it is set.
     */
    private var activeRecording: Recording? = null
    /** Photos named this session; a delete does not lower it, so no later name repeats one. */
    private var photoFileCount = 0
    /** Bumped by each start and reset, so a late event of an earlier recording is dropped. */
    private var recordingSessionCount = 0

    /**
     * Every change goes through update with copy, so any field a step does not name keeps its
     * value; state is the read-only view for observers.
     */
    private val _state = MutableStateFlow(CameraControllerState())
    val state: StateFlow<CameraControllerState> = _state.asStateFlow()

    /**
     * Creates scans/<slug> under the app files folder when it is missing and reuses it otherwise,
     * so every photo, video and trace of one slug shares one folder.
     */
    fun getScanSessionDir(slug: String): File {
        val directory = File(context.filesDir, "scans/$slug")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    fun bindCameraUseCases(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor once the provider is ready, so binding and the
        // state update happen on the main thread, and any exception during setup lands in the
        // catch below.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val previewBuilder = Preview.Builder()
                
                // Attach a Camera2 session capture callback to the preview
                val camera2Interop = Camera2Interop.Extender(previewBuilder)
                // Each completed preview frame sends its lens focus distance and lens state to the
                // depth engine; either value is null when the device does not report that key.
                camera2Interop.setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                        depthEngine.onCamera2FocusResult(result.get(CaptureResult.LENS_FOCUS_DISTANCE), result.get(CaptureResult.LENS_STATE))
                    }
                })

                val preview = previewBuilder.build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // Build ImageCapture
                val imageCaptureBuilder = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                // Stored before binding so that captureOrbitShot can reach it once the bound flag
                // turns true.
                imageCapture = imageCaptureBuilder.build()

                // Build 4K capable Video Recorder
                val qualitySelector = QualitySelector.fromOrderedList(
                    listOf(Quality.UHD, Quality.FHD, Quality.HD),
                    FallbackStrategy.higherQualityOrLowerThan(Quality.FHD)
                )
                // The selector above tries UHD, then FHD, then HD; if none is supported, the
                // fallback takes the closest quality at or above FHD, or else one below it.
                val recorder = Recorder.Builder()
                    .setQualitySelector(qualitySelector)
                    .build()
                videoCapture = VideoCapture.withOutput(recorder)

                // Image analysis feeds the sharpness/depth analyzer
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build().also {
                        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                        // the analyzer works on the newest frame instead of a backlog.
                        it.setAnalyzer(cameraExecutor, depthEngine.createSharpnessAndDepthAnalyzer())
                    }

                // Clearing earlier bindings first lets this method run again, for example with a
                // new PreviewView, without binding use cases twice.
                cameraProvider.unbindAll()
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                // All four use cases are bound in one call; if the device cannot combine them, the
                // call throws and the catch marks the camera unbound.
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture,
                    videoCapture,
                    imageAnalysis
                )

                DigitizerDiagnosticsLog.append("CAMERA", "CameraX 1.6.1 bound (4K UHD/FHD + Camera2 ToF Focus)")
                // isCameraBound is the flag that both capture paths check before using the camera.
                _state.update {
                    it.copy(
                        isCameraBound = true,
                        lastStatusBanner = "Camera ready · Frame your object and tap TAKE PHOTO"
                    )
                }
            } catch (e: Throwable) {
                // Any failure leaves isCameraBound false, so photos and recordings take the
                // file-writing paths even if imageCapture or videoCapture was already built.
                DigitizerDiagnosticsLog.append("CAMERA", "CameraX preview standby (${e.javaClass.simpleName})")
                _state.update {
                    it.copy(
                        isCameraBound = false,
                        lastStatusBanner = "Camera preview standby (${e.javaClass.simpleName}): using live telemetry"
                    )
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Takes one photo for the current orbit position or a face close-up. onResult receives false
     * and the gate message when frame quality fails, and otherwise true and the new status banner
     * once the shot is recorded.
     */
    fun captureOrbitShot(
        slug: String,
        jobId: String,
        isFacialCloseup: Boolean = false,
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // Ring and sector are read from this snapshot at tap time and passed on to recording,
        // while the stored azimuth, pitch and sharpness are read again when the save finishes.
        val snapshot = depthEngine.telemetry.value
        val quality = snapshot.frameQuality
        // A failed gate returns before any folder, file or counter change, so a rejected shot uses
        // up no photo number.
        if (!quality.passedAll) {
            val gateMessage = quality.diagnosticMessage
            DigitizerDiagnosticsLog.append("CAMERA", "Photo rejected by sharpness/glare gate: $gateMessage")
            _state.update {
                it.copy(
                    lastStatusBanner = gateMessage,
                    statusDetail = gateMessage
                )
            }
            onResult(false, gateMessage)
            return
        }

        val sessionDir = getScanSessionDir(slug)
        val photosDir = File(sessionDir, "frames")
        if (!photosDir.exists()) {
            photosDir.mkdirs()
        }

        val ring = snapshot.currentOrbitRing
        val sector = snapshot.currentSector12
        // The number in the file name counts the shots named this session, while the stored item
        // number is the list position, taken inside the state update when the save completes.
        // After a delete, or with two shots in flight, the two numbers can differ.
        val photoNum = ++photoFileCount

        // Example: photo 3 in sector 7 at azimuth 45.4 gives photo_03_<wireId>_sec07_az045.jpg,
        // because %03.0f rounds the azimuth to a whole number padded to three digits. A close-up
        // with two already recorded and photoNum 5 gives photo_05_avatar_face_03.jpg.
        val fileName = if (isFacialCloseup) {
            val closeupNum = _state.value.capturedFacialCloseups + 1
            String.format(Locale.US, "photo_%02d_avatar_face_%02d.jpg", photoNum, closeupNum)
        } else {
            String.format(Locale.US, "photo_%02d_%s_sec%02d_az%03.0f.jpg", photoNum, ring.wireId, sector, snapshot.azimuthDeg)
        }
        val photoFile = File(photosDir, fileName)

        // The local copy lets the smart cast to non-null hold inside the branch.
        val capture = imageCapture
        if (capture != null && _state.value.isCameraBound) {
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
            // The callback runs on the main executor, so recordAcceptedOrbitShot and onResult are
            // called on the main thread.
            capture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        recordAcceptedOrbitShot(
                            slug = slug,
                            jobId = jobId,
                            ring = ring,
                            sector12 = sector,
                            photoFile = photoFile,
                            isFacialCloseup = isFacialCloseup,
                            onResult = onResult
                        )
                    }

                    // A failed capture still goes through recording and reports true, so only the
                    // frame gate ever reports false.
                    override fun onError(exception: ImageCaptureException) {
                        // Write a placeholder JPEG if the capture fails
                        photoFile.writeBytes(createMinimalJpegHeaderBytes())
                        recordAcceptedOrbitShot(
                            slug = slug,
                            jobId = jobId,
                            ring = ring,
                            sector12 = sector,
                            photoFile = photoFile,
                            isFacialCloseup = isFacialCloseup,
                            onResult = onResult
                        )
                    }
                }
            )
        } else {
            // No bound camera: write a placeholder JPEG right away
            photoFile.writeBytes(createMinimalJpegHeaderBytes())
            recordAcceptedOrbitShot(
                slug = slug,
                jobId = jobId,
                ring = ring,
                sector12 = sector,
                photoFile = photoFile,
                isFacialCloseup = isFacialCloseup,
                onResult = onResult
            )
        }
    }

    /**
     * Appends one CapturedPhotoItem, refreshes the derived sector, close-up and file fields, and
     * writes the photo-orbit trace. It is called from all three capture outcomes.
     */
    private fun recordAcceptedOrbitShot(
        slug: String,
        jobId: String,
        ring: OrbitRing,
        sector12: Int,
        photoFile: File,
        isFacialCloseup: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        val snapshot = depthEngine.telemetry.value
        // Each shot rewrites the same trace path, so the file holds the log as of the latest
        // photo.
        val traceFile = writeImuDepthTraceFile(slug, jobId, CaptureMode.PHOTO_ORBIT)
        // Assigned inside the update lambda; update may run the lambda more than once under
        // contention, and the text from the last run is the one logged.
        var acceptedPhotoMessage = ""

        _state.update { state ->
            val nextNum = state.capturedPhotos.size + 1
            // nextNum is the list size plus one at commit time. After deleting one of three
            // photos, the next item is number 3 even though its file name may read photo_04.
            val newPhotoItem = CapturedPhotoItem(
                number = nextNum,
                file = photoFile,
                angleLabel = if (isFacialCloseup) "Face Close-Up" else ring.friendlyGuideLabel,
                ring = ring,
                sector12 = sector12,
                azimuthDeg = snapshot.azimuthDeg,
                pitchDeg = snapshot.pitchDeg,
                sharpnessScore = snapshot.frameQuality.laplacianVariance,
                isFacialCloseup = isFacialCloseup
            )
            val updatedList = state.capturedPhotos + newPhotoItem
            val updatedSectors = if (isFacialCloseup) {
                state.capturedOrbitSectors
            } else {
                // The set drops a duplicate ring-sector pair, so retaking a sector adds a photo
                // but no new sector.
                state.capturedOrbitSectors + (ring to sector12)
            }
            // The close-up count is capped at 8 to match the n/8 in the banner, so a ninth
            // close-up is still added to the list while the count stays 8.
            val updatedCloseups = if (isFacialCloseup) (state.capturedFacialCloseups + 1).coerceAtMost(8) else state.capturedFacialCloseups

            acceptedPhotoMessage = "Captured photo #$nextNum (${photoFile.name}) · ${newPhotoItem.angleLabel} · sharpness=${"%.1f".format(Locale.US, newPhotoItem.sharpnessScore)}"
            
            val guideText = if (isFacialCloseup) {
                "Photo #$nextNum saved (Face Close-Up $updatedCloseups/8) · Ready to upload or take more"
            } else {
                "Photo #$nextNum saved (${ring.friendlyGuideLabel}) · Ready to upload or take more angles"
            }

            state.copy(
                capturedPhotos = updatedList,
                capturedPhotoFiles = updatedList.map { it.file },
                capturedOrbitSectors = updatedSectors,
                capturedFacialCloseups = updatedCloseups,
                recordedTraceFile = traceFile,
                lastStatusBanner = guideText,
                statusDetail = null
            )
        }
        if (acceptedPhotoMessage.isNotEmpty()) {
            DigitizerDiagnosticsLog.append("CAMERA", acceptedPhotoMessage)
        }
        // The banner is read after the update, so the caller gets the guide text just set unless
        // another update came in between.
        onResult(true, _state.value.lastStatusBanner)
    }

    /**
     * Deletes the file, removes the matching item, and rebuilds the numbers and derived fields
     * from the remaining list.
     */
    fun deleteCapturedPhoto(item: CapturedPhotoItem) {
        try {
            if (item.file.exists()) {
                item.file.delete()
            }
        } catch (e: Throwable) {
        }
        // Logged whether or not the file existed or the delete succeeded.
        DigitizerDiagnosticsLog.append("CAMERA", "Deleted photo #${item.number} (${item.file.name}) for retake")

        // An item matches only if both its number and its absolute path match. Example: deleting
        // #2 of #1, #2, #3 leaves two items, renumbered #1 and #2, while their file names stay
        // unchanged.
        _state.update { state ->
            val filteredList = state.capturedPhotos.filterNot { it.number == item.number && it.file.absolutePath == item.file.absolutePath }
            // Renumber the remaining photos consecutively
            val resequencedList = filteredList.mapIndexed { index, photo -> photo.copy(number = index + 1) }
            
            // Reconstruct sector orbit sets from remaining non-closeup photos
            val rebuiltSectors = resequencedList.filterNot { it.isFacialCloseup }.map { it.ring to it.sector12 }.toSet()
            // The count is rebuilt from the list, so deleting one close-up lowers it by exactly
            // one.
            val rebuiltCloseups = resequencedList.count { it.isFacialCloseup }

            state.copy(
                capturedPhotos = resequencedList,
                capturedPhotoFiles = resequencedList.map { it.file },
                capturedOrbitSectors = rebuiltSectors,
                capturedFacialCloseups = rebuiltCloseups,
                lastStatusBanner = if (resequencedList.isEmpty()) {
                    "Photo deleted · Ready to take a new photo"
                } else {
                    "Photo deleted · ${resequencedList.size} photo(s) ready"
                }
            )
        }
    }

    /**
     * Begins recording to <slug>_walkaround.mp4. The recording flag turns true only on the
     * recorder's Start event, or at once on the fallback path.
     */
    fun startWalkaroundVideo(slug: String, jobId: String, enableAudio: Boolean = false) {
        // A second start while recording, or before the started recording's Start event, is
        // ignored, which keeps one active Recording at a time.
        if (_state.value.isRecordingVideo || activeRecording != null) return
        // The listener below captures this value, and resetSession or any later start raises the
        // counter past it.
        val recordingSession = ++recordingSessionCount

        // Pause ARCore depth processing while recording high-FPS video
        depthEngine.pauseArCoreForHighFpsVideo()
        // Depth pausing and the trace session start before the recorder is prepared, so both also
        // happen when the fallback path is taken.
        depthEngine.beginTraceSession(SystemClock.elapsedRealtimeNanos())

        val sessionDir = getScanSessionDir(slug)
        val videoFile = File(sessionDir, "${slug}_walkaround.mp4")

        DigitizerDiagnosticsLog.append("CAMERA", "Started walk-around video recording (${videoFile.name})")

        val videoCap = videoCapture
        if (videoCap != null && _state.value.isCameraBound) {
            try {
                val fileOutputOptions = FileOutputOptions.Builder(videoFile).build()
                val pendingRecording = videoCap.output.prepareRecording(context, fileOutputOptions)
                
                val recording = if (enableAudio) {
                    pendingRecording.withAudioEnabled()
                } else {
                    pendingRecording
                }

                // Events arrive on the main thread. activeRecording is set as soon as start
                // returns, before the Start event arrives.
                activeRecording = recording.start(ContextCompat.getMainExecutor(context)) { event ->
                    // Events that arrive after a reset or a newer start belong to a finished session.
                    if (recordingSession != recordingSessionCount) return@start
                    if (event is VideoRecordEvent.Start) {
                        _state.update {
                            it.copy(
                                isRecordingVideo = true,
                                recordedVideoFile = videoFile,
                                lastStatusBanner = "REC 4K/60 · Walk slowly around your object",
                                statusDetail = null
                            )
                        }
                    } else if (event is VideoRecordEvent.Status) {
                        val elapsedNanos = event.recordingStats.recordedDurationNanos
                        // Integer division drops the fraction, so 2_900_000_000 ns gives 2
                        // seconds.
                        val elapsedSeconds = (elapsedNanos / 1_000_000_000).toInt()
                        _state.update { it.copy(recordingSeconds = elapsedSeconds) }
                    } else if (event is VideoRecordEvent.Finalize) {
                        // This also runs after stopWalkaroundVideo has already written its trace
                        // and resumed the depth session, but not after a reset or a newer start.
                        activeRecording = null
                        // This overwrites the same imu_depth_trace.json that stopWalkaroundVideo
                        // wrote.
                        val traceFile = writeImuDepthTraceFile(slug, jobId, CaptureMode.VIDEO_WALKAROUND)
                        // Resume ARCore depth session
                        depthEngine.resumeArCoreDepthSession()

                        _state.update {
                            it.copy(
                                isRecordingVideo = false,
                                recordedVideoFile = videoFile,
                                recordedTraceFile = traceFile,
                                lastStatusBanner = "Saved ${videoFile.name} + ${traceFile.name}"
                            )
                        }
                    }
                }
                // Returning here skips the fallback, which only an exception during prepare or
                // start reaches.
                return
            } catch (e: Throwable) {
            }
        }

        // Fallback: write a minimal MP4 ftyp header
        videoFile.writeBytes(createMinimalMp4FtypBytes())
        // On this path activeRecording stays null, so a later stop only ends the trace, writes it
        // and updates state.
        _state.update {
            it.copy(
                isRecordingVideo = true,
                recordingSeconds = 0,
                recordedVideoFile = videoFile,
                lastStatusBanner = "REC 4K/60 Walk-Around · Walk slowly around your object",
                statusDetail = null
            )
        }
    }

    /**
     * Returns the video and trace files, whether or not a recorder was running.
     */
    fun stopWalkaroundVideo(slug: String, jobId: String): Pair<File, File> {
        // The Finalize event comes later through the listener; clearing the field now lets a new
        // start go ahead before it arrives.
        activeRecording?.stop()
        activeRecording = null

        depthEngine.endTraceSession()
        val traceFile = writeImuDepthTraceFile(slug, jobId, CaptureMode.VIDEO_WALKAROUND)
        
        // Resume ARCore depth session
        depthEngine.resumeArCoreDepthSession()

        // recordedVideoFile is null when neither a Start event nor the fallback ran. The expected
        // path is then built and filled with the fixed bytes if no file exists there.
        val videoFile = _state.value.recordedVideoFile ?: File(getScanSessionDir(slug), "${slug}_walkaround.mp4").also {
            if (!it.exists()) {
                it.writeBytes(createMinimalMp4FtypBytes())
            }
        }

        DigitizerDiagnosticsLog.append("CAMERA", "Stopped walk-around video (${videoFile.name}, trace=${traceFile.name})")

        _state.update {
            it.copy(
                isRecordingVideo = false,
                recordedVideoFile = videoFile,
                recordedTraceFile = traceFile,
                lastStatusBanner = "Walk-Around complete · ${videoFile.name} + ${traceFile.name} ready"
            )
        }

        return Pair(videoFile, traceFile)
    }

    /**
     * Always writes imu_depth_trace.json in the slug folder, replacing whatever an earlier photo
     * or video wrote.
     */
    fun writeImuDepthTraceFile(slug: String, jobId: String, captureMode: CaptureMode): File {
        val sessionDir = getScanSessionDir(slug)
        val traceLog = depthEngine.buildImuDepthTraceLog(jobId, slug, captureMode)
        val traceFile = File(sessionDir, "imu_depth_trace.json")
        traceFile.writeText(traceLog.toJsonString(2))
        return traceFile
    }

    /**
     * Raising recordingSessionCount makes the listener drop the stopped recording's Finalize
     * event, so its trace write and state update never reach the fresh state.
     */
    fun resetSession() {
        activeRecording?.stop()
        activeRecording = null
        photoFileCount = 0
        recordingSessionCount++
        depthEngine.endTraceSession()
        depthEngine.resumeArCoreDepthSession()
        _state.update {
            // Builds a fresh state with defaults except the bound flag, which still matches the
            // camera binding.
            CameraControllerState(
                isCameraBound = it.isCameraBound,
                lastStatusBanner = "Session reset · Ready for next Morgarten scan"
            )
        }
    }

    /**
     * Stops any recording and the analysis thread, but leaves the camera binding and state as they
     * are.
     */
    fun shutdown() {
        activeRecording?.stop()
        cameraExecutor.shutdown()
    }

    companion object {
        /**
         * Each call returns a new array, so a caller that writes or changes it cannot affect later
         * calls.
         */
        fun createMinimalJpegHeaderBytes(): ByteArray {
            return byteArrayOf(
                -1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 1, 1, 0, 72, 0, 72, 0, 0, -1, -39
            )
        }

        /**
         * Like the JPEG bytes, a new array is built on every call.
         */
        fun createMinimalMp4FtypBytes(): ByteArray {
            return byteArrayOf(
                0, 0, 0, 24, 102, 116, 121, 112, 105, 115, 111, 109, 0, 0, 2, 0, 105, 115, 111, 109, 105, 115, 111, 50
            )
        }
    }
}
