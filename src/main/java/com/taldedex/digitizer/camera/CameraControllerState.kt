package com.taldedex.digitizer.camera

import com.taldedex.digitizer.model.OrbitRing
import java.io.File

/**
 * UI state of the camera controller
 */
data class CameraControllerState(
    val isCameraBound: Boolean = false,
    val isRecordingVideo: Boolean = false,
    val recordingSeconds: Int = 0,
    val recordedVideoFile: File? = null,
    val recordedTraceFile: File? = null,
    val capturedOrbitSectors: Set<Pair<OrbitRing, Int>> = emptySet(),
    val capturedFacialCloseups: Int = 0,
    val capturedPhotoFiles: List<File> = emptyList(),
    val capturedPhotos: List<CapturedPhotoItem> = emptyList(),
    val lastStatusBanner: String = "Camera ready \u00b7 Frame your object and tap TAKE PHOTO",
    val statusDetail: String? = null
) {
    /** Number of distinct orbit sectors captured */
    val totalRingShotsCaptured: Int get() = capturedOrbitSectors.size
    
    /**
     * Includes facial close-ups and repeat shots, so this can exceed totalRingShotsCaptured, which
     * counts distinct ring and sector pairs.
     */
    val totalCapturedPhotoCount: Int get() = capturedPhotos.size

    /**
     * Number of captured photos on the given ring, excluding facial close-ups
     */
    fun countForRing(ring: OrbitRing): Int {
        // Counts photo items rather than distinct sectors, so repeat shots of one sector each add
        // one. Facial close-ups are left out even when their ring matches.
        return capturedPhotos.count { it.ring == ring && !it.isFacialCloseup }
    }
}
