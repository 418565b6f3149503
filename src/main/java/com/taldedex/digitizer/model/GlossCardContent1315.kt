package com.taldedex.digitizer.model

/**
 * A GLOSS card's text payload.
 *
 * [kicker] is the small caption above the headword, [word] the headword,
 * [pronunciation] the line shown under it, [gloss] a one-sentence gloss and
 * [body] the longer explanatory text.
 */
data class GlossCardContent1315(
    val kicker: String,
    val word: String,
    val pronunciation: String,
    val gloss: String,
    val body: String
)
