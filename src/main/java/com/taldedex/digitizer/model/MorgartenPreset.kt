package com.taldedex.digitizer.model

/**
 * In every entry the local offsets are LV95 minus the point (2690800, 1216480, 930). For example,
 * the barn at 2690818 / 1216496 / 931.4 gives east 18, north 16, up 1.4. Local headingDegrees is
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
     * defaultWgs84 is computed once, when the enum is initialised, from the same LV95 numbers and
     * heading, so edit them together.
     */
    PARENTS_HOUSE(
        presetKey = "parents_house",
        label = "Parents' House (Sample Lane 1)",
        district = "parents_and_uncles_area",
        swissLv95 = SwissLv95Coord(2690805.0, 1216485.0, 930.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            districtKey = "parents_and_uncles_area",
            eastM = 5.0,
            northM = 5.0,
            upM = 0.0,
            headingDegrees = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690805.0, 1216485.0, 930.0, 90.0)
    ),
    UNCLES_BARN(
        presetKey = "uncles_barn",
        label = "Uncle's Barn (Sample Lane 2)",
        district = "parents_and_uncles_area",
        swissLv95 = SwissLv95Coord(2690818.0, 1216496.0, 931.4),
        defaultHeadingDeg = 72.0,
        vimorLocal = VimorLocalCoord(
            districtKey = "parents_and_uncles_area",
            eastM = 18.0,
            northM = 16.0,
            upM = 1.4,
            headingDegrees = 18.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690818.0, 1216496.0, 931.4, 72.0)
    ),
    SECOND_UNCLE_ROSA(
        presetKey = "second_uncle_rosa",
        label = "Second Uncle's Rosa House (Lakeside)",
        district = "second_uncle_rosa_area",
        swissLv95 = SwissLv95Coord(2690410.0, 1216720.0, 726.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            districtKey = "second_uncle_rosa_area",
            eastM = -390.0,
            northM = 240.0,
            upM = -204.0,
            headingDegrees = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690410.0, 1216720.0, 726.0, 90.0)
    ),
    TALDEDEX_HQ(
        presetKey = "taldedex_hq",
        label = "TaldeDex HQ (Schornen / Morgarten)",
        district = "taldedex_hq",
        swissLv95 = SwissLv95Coord(2690620.0, 1216310.0, 745.0),
        defaultHeadingDeg = 90.0,
        vimorLocal = VimorLocalCoord(
            districtKey = "taldedex_hq",
            eastM = -180.0,
            northM = -170.0,
            upM = -185.0,
            headingDegrees = 0.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690620.0, 1216310.0, 745.0, 90.0)
    ),
    MORGARTEN_MEMORIAL(
        presetKey = "morgarten_memorial",
        label = "Morgarten Memorial (Battle Monument)",
        district = "morgarten_memorial",
        swissLv95 = SwissLv95Coord(2690350.0, 1215980.0, 732.0),
        defaultHeadingDeg = 180.0,
        vimorLocal = VimorLocalCoord(
            districtKey = "morgarten_memorial",
            eastM = -450.0,
            northM = -500.0,
            upM = -198.0,
            headingDegrees = 270.0
        ),
        defaultWgs84 = SwissLv95Converter.lv95ToWgs84(2690350.0, 1215980.0, 732.0, 180.0)
    );

    companion object {
        /**
         * Matching trims the key and ignores case. A null, blank or unknown key yields UNCLES_BARN
         * rather than throwing.
         */
        fun fromKey(key: String?): MorgartenPreset {
            return entries.find { it.presetKey.equals(key?.trim(), true) } ?: UNCLES_BARN
        }
    }
}
