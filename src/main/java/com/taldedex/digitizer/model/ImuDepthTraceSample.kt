/*
 * Holds one timed sensor reading from a capture (orientation, ring and sector bins, distance
 * estimates, image quality scores and both coordinate forms) and converts it to and from an
 * org.json object. toJsonObject writes each field under a fixed key and nests the two coordinate
 * objects through their own toJsonObject. fromJsonObject reads the same keys back and substitutes
 * defaults for missing ones, so a partial object still yields a full sample.
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class ImuDepthTraceSample(
    val sampleElapsedNs: Long,
    val relativeTimeMs: Long,
    val azimuthDeg: Double,
    val pitchDeg: Double,
    val rollDeg: Double,
    val pitchRing: Int,
    val azimuthSector36: Int,
    val subjectDistanceMeters: Double,
    val tofFocusDistanceMeters: Double,
    val arcoreDepthMedianMeters: Double?,
    val laplacianVariance: Double,
    val glareRatio: Double,
    val gpsWgs84: Wgs84Coord,
    val swissLv95: SwissLv95Coord
) {
    /**
     * Most doubles pass through SwissLv95Converter.round2 and glareRatio through round3 before
     * storing, while the Int and Long fields are written unchanged.
     */
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("sample_elapsed_ns", sampleElapsedNs)
        json.put("relativeTimeMs", relativeTimeMs)
        json.put("azimuthDeg", SwissLv95Converter.round2(azimuthDeg))
        json.put("pitchDeg", SwissLv95Converter.round2(pitchDeg))
        json.put("rollDeg", SwissLv95Converter.round2(rollDeg))
        json.put("pitchRing", pitchRing)
        // The key is azimuthSector, not the property name; fromJsonObject reads this same key.
        json.put("azimuthSector", azimuthSector36)
        json.put("subjectDistanceMeters", SwissLv95Converter.round2(subjectDistanceMeters))
        json.put("tofFocusDistanceMeters", SwissLv95Converter.round2(tofFocusDistanceMeters))
        // A missing depth is still written, as JSONObject.NULL, so the key is always present.
        if (arcoreDepthMedianMeters != null) {
            json.put("arcoreDepthMedianMeters", SwissLv95Converter.round2(arcoreDepthMedianMeters))
        } else {
            json.put("arcoreDepthMedianMeters", JSONObject.NULL)
        }
        json.put("laplacianVariance", SwissLv95Converter.round2(laplacianVariance))
        json.put("glareRatio", SwissLv95Converter.round3(glareRatio))
        
        val gpsJson = gpsWgs84.toJsonObject()
        json.put("gpsWgs84", gpsJson)
        
        val lv95Json = swissLv95.toJsonObject()
        json.put("swissLv95", lv95Json)
        
        return json
    }

    companion object {
        fun fromJsonObject(json: JSONObject): ImuDepthTraceSample {
            return ImuDepthTraceSample(
                sampleElapsedNs = json.optLong("sample_elapsed_ns", 0L),
                relativeTimeMs = json.optLong("relativeTimeMs", 0L),
                azimuthDeg = json.optDouble("azimuthDeg", 0.0),
                pitchDeg = json.optDouble("pitchDeg", 0.0),
                rollDeg = json.optDouble("rollDeg", 0.0),
                pitchRing = json.optInt("pitchRing", OrbitRing.fromPitchDeg(json.optDouble("pitchDeg", 0.0)).ringIndex),
                azimuthSector36 = json.optInt("azimuthSector", OrbitRing.azimuthToSector36(json.optDouble("azimuthDeg", 0.0))),
                subjectDistanceMeters = json.optDouble("subjectDistanceMeters", 1.85),
                tofFocusDistanceMeters = json.optDouble("tofFocusDistanceMeters", 1.85),
                arcoreDepthMedianMeters = if (json.isNull("arcoreDepthMedianMeters")) null else {
                    // A present value that optDouble cannot read as a number gives NaN, which the
                    // next line also turns into null.
                    val depth = json.optDouble("arcoreDepthMedianMeters", Double.NaN)
                    if (depth.isNaN()) null else depth
                },
                laplacianVariance = json.optDouble("laplacianVariance", 145.0),
                glareRatio = json.optDouble("glareRatio", 0.02),
                gpsWgs84 = Wgs84Coord.fromJsonObject(json.optJSONObject("gpsWgs84") ?: JSONObject()),
                swissLv95 = SwissLv95Coord.fromJsonObject(json.optJSONObject("swissLv95") ?: JSONObject())
            )
        }
    }
}
