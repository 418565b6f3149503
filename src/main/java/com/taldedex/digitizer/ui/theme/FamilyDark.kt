package com.taldedex.digitizer.ui.theme

/**
 * The dark palette. Every color is a packed ARGB value.
 */
internal object FamilyDark {
    // Gold accent used for interactive affordances.
    const val GOLD: Long = 0xFFD4A446
    /**
     * Same RGB as GOLD, and only alpha changes down this group; for example, 0x8C = 140/255, about
     * 55% opacity.
     */
    const val GOLD_SOFT: Long = 0x8CD4A446
    const val GOLD_TINT: Long = 0x0DD4A446
    // Faint gold wash over a primary button's face.
    const val GOLD_WASH: Long = 0x08D4A446
    const val GOLD_EDGE: Long = 0x24D4A446
    const val GOLD_FILL: Long = 0x12D4A446
    const val GOLD_FILL_STRONG: Long = 0x1AD4A446
    const val GOLD_BORDER: Long = 0x47D4A446
    const val GOLD_BORDER_STRONG: Long = 0x52D4A446
    const val ON_GOLD: Long = 0xFF0C0F15
    const val WARN: Long = 0xFFC96A4A
    const val WARN_SOFT: Long = 0x80C96A4A
    const val WARN_FILL: Long = 0x38C96A4A
    const val WARN_BORDER: Long = 0x3DC96A4A
    // THE SCRIMS — the seams between photo and surface.
    const val SCRIM_TOP: Long = 0xB806080B
    /**
     * Alpha 0xDB (86%) is heavier than SCRIM_TOP's 0xB8 (72%), and the scrim RGB equals PAGE's.
     */
    const val SCRIM_BOTTOM: Long = 0xDB06080B
    /**
     * The fully transparent end of the scrim tint keeps its RGB rather than being transparent
     * black.
     */
    const val SCRIM_NONE: Long = 0x0006080B
    // THE LACQUER — the surface colors.
    const val BG: Long = 0xFF0A0E12
    const val CARD: Long = 0xFF0D1219
    const val PAGE: Long = 0xFF06080B
    const val HEADER_VEIL: Long = 0xF00A0E12
    // THE RAIL — one muted structural hairline.
    const val RAIL: Long = 0x5794A3B8
    const val RAIL_SOFT: Long = 0x3D94A3B8
    const val RING: Long = 0x1F94A3B8
    // HAIRLINE ALPHA RAMP — one neutral hue at decreasing alpha.
    const val HAIR: Long = 0x2994A3B8
    const val HAIR_SOFT: Long = 0x2494A3B8
    const val HAIR_FAINT: Long = 0x1494A3B8
    // INK — text color on the dark surfaces.
    const val INK: Long = 0xFFF1F5F9
    const val MUTED: Long = 0xFF7D8794
    const val POLY: Long = 0xFFE0B356
    /**
     * Uses GOLD's RGB, not POLY's, at alpha 0x21 (about 13%).
     */
    const val POLY_FILL: Long = 0x21D4A446
    const val STATE_OFFLINE: Long = 0xFFF04838
    // Opacity of the honeycomb background pattern.
    const val HONEYCOMB_OPACITY: Float = 0.16f
}
