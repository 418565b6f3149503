package com.taldedex.digitizer.model

/**
 * UX-state vocabulary with 7 states.
 *
 * STATES:
 *   - USED       : Active capture, live HUD telemetry >= 10 Hz, camera open
 *   - IDLE       : Permissions granted, sensor fusion calibrated, LV95 locked
 *   - UNUSED     : Optional calibration/tape-measure feature is available
 *                  but currently on standby
 *   - LOADING    : Uploading to the relay / waiting for the scan service
 *   - STOPPED    : Capture paused, awaiting Resume or Discard
 *   - FAILED     : Capture or relay diagnostics alert (sharpness fail,
 *                  network error, etc.)
 *   - NO_DATA    : No scan recorded yet or indoor GPS awaiting a lock;
 *                  awaiting the user's first capture
 */
enum class UxState1315(val wireCode: String, val badgeLabel: String, val headline: String, val detail: String) {
    /**
     * wireCode is lowercase and is what fromWireCode matches. badgeLabel and headline are display
     * text only.
     */
    USED(
        wireCode = "used",
        badgeLabel = "USED",
        headline = "Active Capture & 4-Channel Metric Telemetry",
        detail = "CameraX live preview active; 3-ring orbit HUD / 4K 60fps video timer and 4-channel depth updating at >= 10 Hz."
    ),
    IDLE(
        wireCode = "idle",
        badgeLabel = "IDLE",
        headline = "Armed & Ready for Morgarten Scan",
        detail = "Permissions granted, sensor fusion calibrated, and Swiss LV95 (EPSG:2056) preset locked."
    ),
    UNUSED(
        wireCode = "unused",
        badgeLabel = "UNUSED",
        headline = "Optional Calibration Channel Standby",
        detail = "Optional 2-Point AR Tape Measure or Known Reference Dimension override is currently on standby."
    ),
    LOADING(
        wireCode = "loading",
        badgeLabel = "LOADING",
        headline = "Dual-Path Upload & Blender 5.2 Baker Active",
        detail = "Streaming payload to relay.example:8787 / scan.example (extracting_frames -> reconstructing -> baking_blender -> critic_review)."
    ),
    STOPPED(
        wireCode = "stopped",
        badgeLabel = "STOPPED",
        headline = "Capture Session Paused",
        detail = "Orbit or video capture cleanly paused; tap Resume to continue or Discard to reset."
    ),
    /**
     * The thresholds and endpoints quoted in detail strings are plain text. Nothing in this enum
     * reads or enforces them.
     */
    FAILED(
        wireCode = "failed",
        badgeLabel = "FAILED",
        headline = "Sharpness Gate / Relay Diagnostic Alert",
        detail = "Frame rejected by Laplacian blur (< 120.0) / glare (> 8%) gate or network relay error — retry or queue locally."
    ),
    /**
     * This wire code contains a space. Only outer whitespace is trimmed, so "no_data" or "nodata"
     * does not match and falls back to IDLE.
     */
    NO_DATA(
        wireCode = "no data",
        badgeLabel = "NO DATA",
        headline = "Awaiting First Capture / Indoor GPS Default",
        detail = "No scan recorded yet or indoor GPS awaiting satellite lock (defaulting to selected Morgarten LV95 landmark preset)."
    );

    /**
     * Unknown codes map to IDLE, not NO_DATA. The code must be non-null because it is trimmed
     * without a null check.
     */
    companion object {
        /** Unknown codes fall back to [IDLE]. */
        fun fromWireCode(code: String): UxState1315 =
            entries.firstOrNull { it.wireCode.equals(code.trim(), ignoreCase = true) } ?: IDLE
    }
}
