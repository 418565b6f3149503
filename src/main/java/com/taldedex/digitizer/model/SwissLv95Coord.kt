/*
 * Holds an LV95 east/north/height point. It is written to JSON under keys E, N and H at centimetre
 * precision, and read back with the Vimor origin as the default for any missing key.
 */
package com.taldedex.digitizer.model

import java.util.Locale

import org.json.JSONObject

/** Swiss LV95 projected coordinate (east, north, height). */
data class SwissLv95Coord(
    val e: Double,
    val n: Double,
    val h: Double = SwissLv95Converter.VIMOR_ORIGIN_H,
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("E", SwissLv95Converter.round2(e))
        put("N", SwissLv95Converter.round2(n))
        put("H", SwissLv95Converter.round2(h))
    }

    /**
     * Locale.US keeps a period as the decimal separator; E and N show one decimal, and height
     * formatting is left to UnitFormatter1315.
     */
    fun formatCompact(unitSystem: UnitSystem = UnitSystem.METRIC): String =
        "E %.1f · N %.1f · H %s".format(Locale.US, e, n, UnitFormatter1315.formatAltitude(h, unitSystem))

    companion object {
        fun fromJsonObject(json: JSONObject): SwissLv95Coord = SwissLv95Coord(
            e = json.optDouble("E", SwissLv95Converter.VIMOR_ORIGIN_E),
            n = json.optDouble("N", SwissLv95Converter.VIMOR_ORIGIN_N),
            h = json.optDouble("H", SwissLv95Converter.VIMOR_ORIGIN_H),
        )
    }
}
