package com.taldedex.digitizer.camera

import com.taldedex.digitizer.model.OrbitRing
import java.io.File

/**
 * A captured photo with its orbit position and sharpness score
 */
data class CapturedPhotoItem(
    val number: Int,
    val file: File,
    val angleLabel: String,
    val ring: OrbitRing,
    val sector12: Int,
    val azimuthDeg: Double,
    val pitchDeg: Double,
    val sharpnessScore: Double,
    val isFacialCloseup: Boolean = false
)
