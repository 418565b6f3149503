/*
 * Holds fixed help text for the info tips. Each string key maps to a Pair whose first value is an
 * upper-case heading and whose second is the body text. The map is built once, when the object is
 * first accessed, and a lookup with a key that is not listed returns null.
 */
package com.taldedex.digitizer.model

object InfoTipCopy1315 {
    /**
     * mapOf keeps insertion order, so iterating over tips yields the five entries in the order
     * written here.
     */
    val tips = mapOf(
        "capture_mode" to Pair("CAPTURE WORKFLOW", "Take 1–3 quick photos from Front/Side for fast 3D model creation, or walk around your object for full 360° coverage. Video mode records a continuous 4K 60fps walk-around .mp4 with a 200 Hz IMU trace."),
        "sharpness_gate" to Pair("LAPLACIAN SHARPNESS & GLARE GATE", "Evaluates 3×3 Laplacian variance (>= 120.0 primary, >= 80.0 fallback) and specular glare (<= 8.0% pixels above Y=250) on the YUV_420_888 luminance plane in under 2 ms."),
        "tof_arcore_fusion" to Pair("8×8 LASER TOF + ARCORE 16-BIT DEPTH FUSION (B-002)", "Fuses the Pixel 11 Pro 8×8 multi-zone ToF grid (64 zones), Camera2 LENS_FOCUS_DISTANCE diopters and ARCore 16-bit depth (100–8000 mm) for sub-centimeter subject distance and surface normal variance."),
        "swiss_lv95" to Pair("SWISS LV95 (EPSG:2056) PLACEMENT", "Optional ViMor world export: converts WGS84 GPS and compass heading into official swisstopo LV95 Easting/Northing/Height anchored at the Morgarten origin (E0=2690800.0, N0=1216480.0, H0=930.0 m)."),
        "orbit_preview_3d" to Pair("3D MESH ORBIT PREVIEW (B-001)", "Drag horizontally and vertically to orbit the reconstructed 3D mesh across LOD0, LOD1 and LOD2 with grounded pivot (0,0,0), wireframe/shaded toggle and 52 ARKit facial blendshape markers.")
    )
}
