package com.taldedex.digitizer.model

/**
 * Freshness caption for a telemetry feed.
 *
 * [word] is the exact caption text that is rendered.
 */
enum class FreshnessWord1315(val word: String) {
    LIVE("LIVE"),
    STALE("STALE"),
    /**
     * This caption contains a space, so render [word] rather than the constant name.
     */
    NO_DATA("NO DATA"),
    OFFLINE("OFFLINE"),
    LOADING("LOADING"),
    FIXTURE("FIXTURE")
}
