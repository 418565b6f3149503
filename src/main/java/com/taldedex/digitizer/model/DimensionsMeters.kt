package com.taldedex.digitizer.model

import org.json.JSONObject

/**
 * [DimensionsMeters] represents the true metric size (in meters)
 * of the bounding box.
 */
data class DimensionsMeters(
    val width: Double,
    val depth: Double,
    val height: Double
) {
    /**
     * Converts this DimensionsMeters instance to a rounded JSONObject.
     */
    fun toJsonObject(): JSONObject {
        // Each value is passed through SwissLv95Converter.round2, so the JSON holds rounded values
        // while this instance keeps full precision.
        return JSONObject().apply {
            put("width", SwissLv95Converter.round2(width))
            put("depth", SwissLv95Converter.round2(depth))
            put("height", SwissLv95Converter.round2(height))
        }
    }

    /**
     * Formats the dimensions into a compact bounding-box string in the given unit system.
     */
    fun formatCompact(unitSystem: UnitSystem = UnitSystem.METRIC): String {
        // Formatting is delegated to UnitFormatter1315, and callers that omit a unit system get
        // metric.
        return UnitFormatter1315.formatBoundingBox(this, unitSystem)
    }
}
