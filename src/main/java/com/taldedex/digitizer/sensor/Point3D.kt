/*
 * Holds a camera-space point in meters and gives the straight-line Euclidean distance to another
 * point.
 */
package com.taldedex.digitizer.sensor

import kotlin.math.sqrt

/** A camera-space point in meters. */
data class Point3D(val x: Double, val y: Double, val z: Double) {
    fun distanceTo(other: Point3D): Double {
        val dx = other.x - x
        val dy = other.y - y
        val dz = other.z - z
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
}
