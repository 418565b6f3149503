package com.taldedex.digitizer.model

/**
 * Unit system preference for distance displays.
 *
 * Distances are kept in metres and converted at the display surface only.
 */
enum class UnitSystem(val wireValue: String, val label: String) {
    METRIC("metric", "METRIC"),
    IMPERIAL("imperial", "IMPERIAL");

    companion object {
        /**
         * Matching trims and ignores case. Null, blank or unrecognised values default to METRIC.
         */
        fun fromWireValue(raw: String?): UnitSystem =
            entries.firstOrNull { it.wireValue.equals(raw?.trim(), ignoreCase = true) } ?: METRIC
    }
}
