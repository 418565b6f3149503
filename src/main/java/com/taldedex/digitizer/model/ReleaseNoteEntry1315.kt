/*
 * Groups one release note's build and version metadata, affected surfaces, title and list of
 * items.
 */
package com.taldedex.digitizer.model

data class ReleaseNoteEntry1315(
    val build: Int,
    val version: String,
    val date: String,
    val tag: String,
    val surfaces: List<String>,
    val title: String,
    val items: List<ReleaseNoteItem1315>
)
