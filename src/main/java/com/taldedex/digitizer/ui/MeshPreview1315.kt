package com.taldedex.digitizer.ui

import com.taldedex.digitizer.model.DimensionsMeters
import com.taldedex.digitizer.model.MeshPreviewGeometry
import com.taldedex.digitizer.model.PreviewLod
import com.taldedex.digitizer.model.ProjectedVertex2D
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.Vertex3D
import kotlin.math.cos
import kotlin.math.sin

/** ARKit's facial blendshapes on an avatar rig. */
const val ARKIT_BLENDSHAPE_COUNT = 52

/**
 * The orbit preview's mesh: the bounding box grounded with its pivot (0,0,0) at the bottom
 * centre, as 8 corners, 12 edges and 12 triangles (y is up). Corners 0-3 are the bottom,
 * 4-7 the top, each counter-clockwise from (-w/2, -d/2). An avatar also gets its rig joints.
 */
fun buildMeshPreviewGeometry(category: SubjectCategory, lod: PreviewLod, box: DimensionsMeters): MeshPreviewGeometry {
    val hw = (box.width / 2.0).toFloat()
    val hd = (box.depth / 2.0).toFloat()
    val h = box.height.toFloat()
    val footprint = listOf(-hw to -hd, hw to -hd, hw to hd, -hw to hd)
    val vertices = footprint.map { (x, z) -> Vertex3D(x, 0f, z) } + footprint.map { (x, z) -> Vertex3D(x, h, z) }
    val edges = (0 until 4).flatMap { i -> listOf(i to (i + 1) % 4, i + 4 to (i + 1) % 4 + 4, i to i + 4) }
    val faces = listOf(
        Triple(0, 2, 1), Triple(0, 3, 2), // bottom
        Triple(4, 5, 6), Triple(4, 6, 7), // top
    ) + (0 until 4).flatMap { i ->
        val j = (i + 1) % 4
        listOf(Triple(i, j, j + 4), Triple(i, j + 4, i + 4))
    }
    if (category != SubjectCategory.AVATAR) {
        return MeshPreviewGeometry(category, lod, vertices, edges, faces)
    }
    // Joints as fractions of the box: (x of half width, y of height), all on the centre plane.
    val joints = listOf(
        0f to 0.94f, 0f to 0.86f, 0f to 0.70f, 0f to 0.53f, // head, neck, chest, pelvis
        -0.55f to 0.82f, 0.55f to 0.82f, -0.85f to 0.52f, 0.85f to 0.52f, // shoulders, hands
        -0.3f to 0.28f, 0.3f to 0.28f, -0.3f to 0.02f, 0.3f to 0.02f, // knees, feet
    ).map { (fx, fy) -> Vertex3D(fx * hw, fy * h, 0f) }
    return MeshPreviewGeometry(category, lod, vertices, edges, faces, joints, ARKIT_BLENDSHAPE_COUNT)
}

/**
 * Projects [vertex] for an orbit of [yawDeg] around the vertical axis, then [pitchDeg] around the
 * horizontal one, about the point at [pivotHeight] on that axis, which lands at the centre of a
 * [width] × [height] canvas; [scale] is pixels per metre. Screen y grows downwards, and a larger
 * depth is further from the viewer.
 */
fun projectVertex(
    vertex: Vertex3D,
    yawDeg: Float,
    pitchDeg: Float,
    pivotHeight: Float,
    scale: Float,
    width: Float,
    height: Float,
): ProjectedVertex2D {
    val yaw = Math.toRadians(yawDeg.toDouble())
    val pitch = Math.toRadians(pitchDeg.toDouble())
    val x1 = vertex.x * cos(yaw) + vertex.z * sin(yaw)
    val z1 = -vertex.x * sin(yaw) + vertex.z * cos(yaw)
    val y0 = (vertex.y - pivotHeight).toDouble()
    val y2 = y0 * cos(pitch) - z1 * sin(pitch)
    val z2 = y0 * sin(pitch) + z1 * cos(pitch)
    return ProjectedVertex2D(
        screenX = (width / 2f + x1 * scale).toFloat(),
        screenY = (height / 2f - y2 * scale).toFloat(),
        depthZ = z2.toFloat(),
    )
}
