/*
 * Holds one preview mesh for a category and LOD: vertices, integer edge pairs and face triples.
 */
package com.taldedex.digitizer.model

data class MeshPreviewGeometry(
    val category: SubjectCategory,
    val lod: PreviewLod,
    val vertices: List<Vertex3D>,
    val edges: List<Pair<Int, Int>>,
    val faces: List<Triple<Int, Int, Int>>,
    val rigJoints: List<Vertex3D> = emptyList(),
    val arkitBlendshapeCount: Int = 0
)
