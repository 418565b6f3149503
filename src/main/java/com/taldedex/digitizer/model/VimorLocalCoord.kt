/*
 * Holds a district name with x, y, z and a yaw angle in degrees, and renders them in two ways: as
 * a JSON object whose numbers pass through SwissLv95Converter.round2, or as a one-line text
 * readout in metric or imperial units.
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class VimorLocalCoord(
    val district: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yawDeg: Double,
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("district", district)
        put("x", SwissLv95Converter.round2(x))
        put("y", SwissLv95Converter.round2(y))
        put("z", SwissLv95Converter.round2(z))
        put("yaw_deg", SwissLv95Converter.round2(yawDeg))
    }

    /**
     * Compact x/y/z/yaw readout in the given unit system; yaw always
     * stays in degrees.
     */
    fun formatCompact(unitSystem: UnitSystem = UnitSystem.METRIC): String {
        return when (unitSystem) {
            UnitSystem.METRIC -> "x %.1f · y %.1f · z %.1f m · yaw %.0f°".format(
                java.util.Locale.US, x, y, z, yawDeg
            )
            UnitSystem.IMPERIAL -> {
                // Only x, y and z are scaled to feet while yaw passes through unchanged; for
                // example, x = 10 m prints as x 32.8.
                val feet = UnitFormatter1315.FEET_PER_METER
                "x %.1f · y %.1f · z %.1f ft · yaw %.0f°".format(
                    java.util.Locale.US,
                    x * feet, y * feet, z * feet, yawDeg
                )
            }
        }
    }
}
