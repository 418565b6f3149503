package com.taldedex.digitizer.model

/**
 * User preference for which colour scheme the app uses. [SYSTEM]
 * follows the OS dark/light mode; [DARK] and [LIGHT] force the matching
 * palette regardless of the OS.
 */
enum class ThemeChoice(val wireValue: String, val label: String) {
    SYSTEM("system", "SYSTEM"),
    DARK("dark", "DARK"),
    LIGHT("light", "LIGHT");

    /** Resolve to a concrete light/dark decision given the live OS mode. */
    fun resolveIsLight(osIsDark: Boolean): Boolean = when (this) {
        SYSTEM -> !osIsDark   // follow OS: light palette unless OS is dark
        DARK -> false         // force dark palette
        LIGHT -> true         // force light palette
    }

    /**
     * Matching trims and ignores case. Null, blank or unknown values fall back to DARK, not
     * SYSTEM, unlike the METRIC and IDLE fallbacks used elsewhere.
     */
    companion object {
        /** Parse a stored wire value; anything unknown/blank -> [DARK]. */
        fun fromStored(stored: String?): ThemeChoice =
            entries.firstOrNull { it.wireValue.equals(stored?.trim(), ignoreCase = true) }
                ?: DARK
    }
}
