/*
 * Holds one point's x, y and z as floats, compared by value.
 */
package com.taldedex.digitizer.model

data class Vertex3D(val x: Float, val y: Float, val z: Float)
