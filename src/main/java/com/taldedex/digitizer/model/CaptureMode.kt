/*
 * Lists the two capture modes, each with a wire value and display texts.
 */
package com.taldedex.digitizer.model

enum class CaptureMode(
    val wireValue: String,
    val title: String,
    val shortLabel: String,
    val subtitle: String
) {
    PHOTO_ORBIT(
        wireValue = "PHOTO_ORBIT",
        title = "Photo Mode (1+ Photos)",
        shortLabel = "TAKE PHOTOS (1+)",
        subtitle = "Take 1–3 quick photos from Front/Side, or walk around for more angles"
    ),
    VIDEO_WALKAROUND(
        wireValue = "VIDEO_WALKAROUND",
        title = "Walk-Around Video Mode",
        shortLabel = "RECORD VIDEO",
        subtitle = "Record a short walk-around video (.mp4) while walking slowly around your object"
    );

    companion object {
        /**
         * Matching trims the input and ignores case, and any unknown or blank value maps to
         * PHOTO_ORBIT rather than throwing. For example, " video_walkaround " gives
         * VIDEO_WALKAROUND.
         */
        fun fromWireValue(value: String): CaptureMode {
            return entries.firstOrNull { it.wireValue.equals(value.trim(), ignoreCase = true) } ?: PHOTO_ORBIT
        }
    }
}
