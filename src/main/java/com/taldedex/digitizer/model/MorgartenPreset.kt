/*
 * Defines five named sites. Each holds its LV95 position, a default heading and a hand-written
 * local offset. Each also holds a WGS84 position that SwissLv95Converter.lv95ToWgs84 computes
 * once, when the enum is initialized, from the same coordinates and heading. Callers look up a
 * site by key through fromKey, which never returns null. Because the local values are typed in
 * rather than derived, changing an LV95 position needs matching edits to vimorLocal and to the
 * lv95ToWgs84 arguments.
 */
package com.taldedex.digitizer.model

/**
 * In every entry the local offsets are LV95 minus the point (2690800, 1216480, 930). For example,
 * the barn at 2690818 / 1216496 / 931.4 gives east 18, north 16, up 1.4. Local yawDeg is
 * (90 − defaultHeadingDeg) mod 360, e.g. 72 → 18 and 180 → 270.
 */
enum class MorgartenPreset(
    val presetKey: String,
    val label: String,
    val district: String,
    val swissLv95: SwissLv95Coord,
    val defaultHeadingDeg: Double,
    val vimorLocal: VimorLocalCoord,
    val defaultWgs84: Wgs84Coord
) {
    /**
     * Sits 5 east and 5 north of the origin at the same height, and its heading of 90 gives local
     * yaw 0.
     */
    PARENTS_HOUSE(
        presetKey = "parents_house",
        label = "Parents' House (Sample Lane 1)",
        district = "parents_and_uncles_area",
        swissLv95 = SwissLv95Coord(2690805.0, 1216485.0, 930.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            district = "parents_and_uncles_area",
            x = 5.0,
            y = 5.0,
            z = 0.0,
            yawDeg = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690805.0, 1216485.0, 930.0, 90.0)
    ),
    /**
     * This entry is also the fallback that fromKey returns for unknown, blank or null keys.
     */
    UNCLES_BARN(
        presetKey = "uncles_barn",
        label = "Uncle's Barn (Sample Lane 2)",
        district = "parents_and_uncles_area",
        swissLv95 = SwissLv95Coord(2690818.0, 1216496.0, 931.4),
        defaultHeadingDeg = 72.0,
        vimorLocal = VimorLocalCoord(
            district = "parents_and_uncles_area",
            x = 18.0,
            y = 16.0,
            z = 1.4,
            yawDeg = 18.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690818.0, 1216496.0, 931.4, 72.0)
    ),
    /**
     * It lies below the origin, so z is 726 − 930 = −204, and east is 2690410 − 2690800 = −390.
     */
    SECOND_UNCLE_ROSA(
        presetKey = "second_uncle_rosa",
        label = "Second Uncle's Rosa House (Lakeside)",
        district = "second_uncle_rosa_area",
        swissLv95 = SwissLv95Coord(2690410.0, 1216720.0, 726.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            district = "second_uncle_rosa_area",
            x = -390.0,
            y = 240.0,
            z = -204.0,
            yawDeg = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690410.0, 1216720.0, 726.0, 90.0)
    ),
    /**
     * Here 745 − 930 gives z −185, and the district string equals the preset key, unlike in the
     * first three entries.
     */
    TALDEDEX_HQ(
        presetKey = "taldedex_hq",
        label = "TaldeDex HQ (Schornen / Morgarten)",
        district = "taldedex_hq",
        swissLv95 = SwissLv95Coord(2690620.0, 1216310.0, 745.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            district = "taldedex_hq",
            x = -180.0,
            y = -170.0,
            z = -185.0,
            yawDeg = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690620.0, 1216310.0, 745.0, 90.0)
    ),
    /**
     * This is the only entry with heading 180, which maps to local yaw 270, and north is 1215980 −
     * 1216480 = −500.
     */
    MORGARTEN_MEMORIAL(
        presetKey = "morgarten_memorial",
        label = "Morgarten Memorial (Battle Monument)",
        district = "morgarten_memorial",
        swissLv95 = SwissLv95Coord(2690350.0, 1215980.0, 732.0),
        defaultHeadingDeg = 180.0,
        vimorLocal = VimorLocalCoord(
            district = "morgarten_memorial",
            x = -450.0,
            y = -500.0,
            z = -198.0,
            yawDeg = 270.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690350.0, 1215980.0, 732.0, 180.0)
    );

    companion object {
        /**
         * Compares presetKey ignoring case against the trimmed argument. A null key matches
         * nothing, so null, blank and unknown keys all fall back to UNCLES_BARN instead of
         * failing. The first match in declaration order wins.
         */
        fun fromKey(key: String?): MorgartenPreset {
            return entries.find { it.presetKey.equals(key?.trim(), true) } ?: UNCLES_BARN
        }
    }
}
