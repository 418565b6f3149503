package com.taldedex.digitizer.ui

/**
 * The three primary top-nav areas, each with an area id and a display label.
 */
enum class TopNavTab1315(val areaId: String, val label: String) {
    CAPTURE("capture", "CAPTURE"),
    /**
     * The area id stays "preview" even though the label reads "3D LIBRARY".
     */
    PREVIEW_3D("preview", "3D LIBRARY"),
    SETTINGS("settings", "SETTINGS"),
}
