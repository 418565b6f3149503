/*
 * Holds a WGS84 position with altitude and heading and converts it to and from a JSON object keyed
 * lat, lon, alt_m and heading_deg. Values are written through SwissLv95Converter.round6 for the
 * coordinates and round2 for altitude and heading.
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class Wgs84Coord(
    val lat: Double, // WGS84 Latitude
    val lon: Double, // WGS84 Longitude
    val altM: Double = SwissLv95Converter.VIMOR_ORIGIN_H, // Altitude in meters
    val headingDeg: Double = 90.0
) {
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("lat", SwissLv95Converter.round6(lat))
            put("lon", SwissLv95Converter.round6(lon))
            put("alt_m", SwissLv95Converter.round2(altM))
            put("heading_deg", SwissLv95Converter.round2(headingDeg))
        }
    }

    companion object {
        /**
         * Each key missing from the JSON, or not readable as a number, falls back to a fixed
         * default: set coordinates, altitude VIMOR_ORIGIN_H and heading 90.
         */
        fun fromJsonObject(json: JSONObject): Wgs84Coord {
            return Wgs84Coord(
                lat = json.optDouble("lat", 47.092840),
                lon = json.optDouble("lon", 8.636120),
                altM = json.optDouble("alt_m", SwissLv95Converter.VIMOR_ORIGIN_H),
                headingDeg = json.optDouble("heading_deg", 90.0)
            )
        }
    }
}
