/*
 * Defines three preview detail levels, each with a decimation ratio and fixed triangle counts per
 * subject category, looked up through triangleCountFor.
 */
package com.taldedex.digitizer.model

enum class PreviewLod(
    val wireId: String,
    val label: String,
    val decimationRatio: Float,
    val propTriCount: Int,
    val avatarTriCount: Int,
    val buildingTriCount: Int
) {
    LOD0("LOD0", "LOD0 · HIGH (100%)", 1.0f,  24800,  38400,  64200),
    /**
     * Each count equals LOD0's count times the ratio, for example 24800 × 0.35 = 8680.
     */
    LOD1("LOD1", "LOD1 · MED (35%)",   0.35f,  8680,  13440,  22470),
    LOD2("LOD2", "LOD2 · LOW (12%)",   0.12f,  2976,   4608,   7704);

    fun triangleCountFor(category: SubjectCategory): Int = when (category) {
        SubjectCategory.PROP -> propTriCount
        SubjectCategory.AVATAR -> avatarTriCount
        SubjectCategory.BUILDING -> buildingTriCount
    }
}
