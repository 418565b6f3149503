/*
 * Holds one vertex projected to screen coordinates, together with its depth value.
 */
package com.taldedex.digitizer.model

data class ProjectedVertex2D(val screenX: Float, val screenY: Float, val depthZ: Float)
