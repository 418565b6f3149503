/*
 * Groups per-zone depths with combined depth figures, normal variance, valid-zone count and
 * confidence; data-class equality compares the zone array by reference.
 */
package com.taldedex.digitizer.sensor

data class MultiZoneTofGridResult(
    val zonesMeters: FloatArray,
    val centerWeightedDepthMeters: Double,
    val fusedSubCentimeterDistanceMeters: Double,
    val surfaceNormalVariance: Double,
    val validZoneCount: Int,
    val confidence: Double,
)
