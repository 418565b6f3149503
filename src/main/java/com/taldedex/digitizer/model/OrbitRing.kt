package com.taldedex.digitizer.model

/**
 * The three pitch rings of the 36-shot orbit (3 rings × 12 sectors of 30°). [ringIndex] is the
 * trace's pitchRing, [wireId] goes into photo file names and [friendlyGuideLabel] is a photo's
 * angle label.
 */
enum class OrbitRing(val ringIndex: Int, val wireId: String, val friendlyGuideLabel: String) {
    LOW_ANGLE(0, "ring_low", "Low Angle (Looking Up)"),
    EYE_LEVEL(1, "ring_eye", "Eye Level (Front / Side)"),
    HIGH_ANGLE(2, "ring_high", "High Angle (Looking Down)");

    companion object {
        /** Pitch within ±20° of level is the eye-level ring. */
        const val EYE_LEVEL_HALF_BAND_DEG = 20.0

        fun fromPitchDeg(pitchDeg: Double): OrbitRing = when {
            pitchDeg > EYE_LEVEL_HALF_BAND_DEG -> HIGH_ANGLE
            pitchDeg < -EYE_LEVEL_HALF_BAND_DEG -> LOW_ANGLE
            else -> EYE_LEVEL
        }

        /** Wraps any azimuth into [0, 360). */
        fun normalizeAzimuthDeg(azimuthDeg: Double): Double {
            val wrapped = azimuthDeg % 360.0
            return if (wrapped < 0.0) wrapped + 360.0 else wrapped
        }

        /** 30° sectors 0..11; 90° gives 3. */
        fun azimuthToSector12(azimuthDeg: Double): Int = (normalizeAzimuthDeg(azimuthDeg) / 30.0).toInt().coerceIn(0, 11)

        /** 10° sectors 0..35; 90° gives 9. */
        fun azimuthToSector36(azimuthDeg: Double): Int = (normalizeAzimuthDeg(azimuthDeg) / 10.0).toInt().coerceIn(0, 35)
    }
}
