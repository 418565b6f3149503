/*
 * Holds one release note item's text and the areas it touches, with areas empty by default.
 */
package com.taldedex.digitizer.model

data class ReleaseNoteItem1315(
    val text: String,
    val areas: List<String> = emptyList()
)
