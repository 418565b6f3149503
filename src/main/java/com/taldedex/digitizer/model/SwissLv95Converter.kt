/*
 * Converts positions between WGS84 degrees, Swiss LV95 metres and a local frame whose origin is a
 * fixed LV95 point, using polynomial approximations in both directions. wgs84ToVimorLocal chains
 * wgs84ToLv95 and then lv95ToVimorLocal, and vimorLocalToLv95 undoes only the offset, dropping yaw
 * and district. Results pass through the rounding helpers, so metre values keep centimetre
 * precision.
 */
package com.taldedex.digitizer.model

import kotlin.math.pow

/**
 * Converts between WGS84, Swiss LV95 and Vimor local coordinates.
 */
object SwissLv95Converter {
    /** LV95 origin of the Vimor local frame. */
    const val VIMOR_ORIGIN_E = 2_690_800.0
    const val VIMOR_ORIGIN_N = 1_216_480.0
    const val VIMOR_ORIGIN_H = 930.0

    /**
     * Approximate WGS84 → LV95.
     */
    fun wgs84ToLv95(latDeg: Double, lonDeg: Double, altMeters: Double = VIMOR_ORIGIN_H): SwissLv95Coord {
        // Degrees become arcseconds (×3600), are shifted by a fixed offset and are divided by
        // 10,000 to give the polynomial inputs.
        val phiPrime = (latDeg * 3600.0 - 169_028.66) / 10_000.0
        val lambdaPrime = (lonDeg * 3600.0 - 26_782.5) / 10_000.0
        val e = 2_600_072.37 +
            211_455.93 * lambdaPrime -
            10_938.51 * lambdaPrime * phiPrime -
            0.36 * lambdaPrime * phiPrime * phiPrime -
            44.54 * lambdaPrime.pow(3)
        val n = 1_200_147.07 +
            308_807.95 * phiPrime +
            3_745.25 * lambdaPrime * lambdaPrime +
            76.63 * phiPrime * phiPrime -
            194.56 * lambdaPrime * lambdaPrime * phiPrime +
            119.79 * phiPrime.pow(3)
        // Altitude is not transformed, only rounded, while e and n are rounded to centimetres.
        return SwissLv95Coord(
            e = round2(e),
            n = round2(n),
            h = round2(altMeters),
        )
    }

    /** Inverse approximate LV95 → WGS84. */
    fun lv95ToWgs84(e: Double, n: Double, h: Double = VIMOR_ORIGIN_H, headingDeg: Double = 90.0): Wgs84Coord {
        // Metres are offset and divided by 1,000,000, giving inputs in units of 1,000 km.
        val y = (e - 2_600_000.0) / 1_000_000.0
        val x = (n - 1_200_000.0) / 1_000_000.0
        val lambda = 2.6779094 +
            4.728982 * y +
            0.791484 * y * x +
            0.1306 * y * x * x -
            0.0436 * y.pow(3)
        val phi = 16.9023892 +
            3.238272 * x -
            0.270978 * y * y -
            0.002528 * x * x -
            0.0447 * y * y * x -
            0.0140 * x.pow(3)
        // The polynomials yield units of 10,000 arcseconds, and multiplying by 100/36 equals
        // ×10,000 ÷ 3,600, which gives degrees.
        val latDeg = phi * 100.0 / 36.0
        val lonDeg = lambda * 100.0 / 36.0
        return Wgs84Coord(
            lat = round6(latDeg),
            lon = round6(lonDeg),
            altM = round2(h),
            headingDeg = round2(OrbitRing.normalizeAzimuthDeg(headingDeg)),
        )
    }

    fun lv95ToVimorLocal(
        lv95: SwissLv95Coord,
        headingDeg: Double = 90.0,
        district: String = "parents_and_uncles_area",
    ): VimorLocalCoord {
        val x = round2(lv95.e - VIMOR_ORIGIN_E)
        val y = round2(lv95.n - VIMOR_ORIGIN_N)
        val z = round2(lv95.h - VIMOR_ORIGIN_H)
        // Yaw runs opposite to heading from a 90° offset: heading 90 gives 0, heading 0 gives 90,
        // and heading 180 gives (−90).mod(360) = 270.
        val yaw = (90.0 - headingDeg).mod(360.0).let { if (it < 0) it + 360.0 else it }
        // Yaw is rounded after the mod, so heading 90.001 gives 359.999, which rounds to 360.0 and
        // is reported as 0.0; the result therefore stays from 0 to 359.99.
        return VimorLocalCoord(
            district = district,
            x = x,
            y = y,
            z = z,
            yawDeg = if (round2(yaw) == 360.0 || round2(yaw) == 0.0) 0.0 else round2(yaw),
        )
    }

    fun vimorLocalToLv95(local: VimorLocalCoord): SwissLv95Coord = SwissLv95Coord(
        e = round2(local.x + VIMOR_ORIGIN_E),
        n = round2(local.y + VIMOR_ORIGIN_N),
        h = round2(local.z + VIMOR_ORIGIN_H),
    )

    fun wgs84ToVimorLocal(wgs84: Wgs84Coord, district: String = "parents_and_uncles_area"): VimorLocalCoord {
        val lv95 = wgs84ToLv95(wgs84.lat, wgs84.lon, wgs84.altM)
        return lv95ToVimorLocal(lv95, wgs84.headingDeg, district = district)
    }

    /**
     * kotlin.math.round rounds ties to even, so 0.125 becomes 12.5, then 12, giving 0.12.
     */
    fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

    fun round3(value: Double): Double = kotlin.math.round(value * 1000.0) / 1000.0

    fun round6(value: Double): Double = kotlin.math.round(value * 1_000_000.0) / 1_000_000.0
}
