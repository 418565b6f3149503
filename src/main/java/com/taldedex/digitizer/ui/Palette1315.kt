package com.taldedex.digitizer.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens of the 1315 palette, plus the opacity of the honeycomb pattern.
 */
data class Palette1315(
    val page: Color,
    val bg: Color,
    val card: Color,
    val ink: Color,
    val muted: Color,
    val hair: Color,
    val ring: Color,
    val rail: Color,
    val gold: Color,
    val goldSoft: Color,
    val poly: Color,
    val polyFill: Color,
    val warn: Color,
    val warnSoft: Color,
    val goldFill: Color,
    val goldBorder: Color,
    val warnFill: Color,
    val warnBorder: Color,
    val onGold: Color,
    val stateOffline: Color,
    val scrimBottom: Color,
    val honeycombOpacity: Float,
)
