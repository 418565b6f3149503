/*
 * Immutable set of four Double camera parameters, each with a default value.
 */
package com.taldedex.digitizer.sensor

data class CameraIntrinsics(
    val fx: Double = 1420.0,
    val fy: Double = 1420.0,
    val cx: Double = 960.0,
    val cy: Double = 540.0,
)
