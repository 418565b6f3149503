package com.taldedex.digitizer.ui.theme

/** The light palette, with the same roles as [FamilyDark]. */
internal object FamilyLight {
    const val GOLD: Long = 0xFF7A5C19  // gold accent, light-theme value (see FamilyDark)
    /**
     * Alpha 0x80 here against 0x8C in the dark palette, while the RGB stays GOLD's.
     */
    const val GOLD_SOFT: Long = 0x807A5C19
    const val GOLD_TINT: Long = 0x0D7A5C19
    // See FamilyDark.GOLD_WASH.
    const val GOLD_WASH: Long = 0x087A5C19
    const val GOLD_EDGE: Long = 0x247A5C19
    const val GOLD_FILL: Long = 0x127A5C19
    const val GOLD_FILL_STRONG: Long = 0x1A7A5C19
    const val GOLD_BORDER: Long = 0x477A5C19
    const val GOLD_BORDER_STRONG: Long = 0x527A5C19
    const val ON_GOLD: Long = 0xFFF7F4EC
    const val WARN: Long = 0xFFA2472A
    const val WARN_SOFT: Long = 0x80A2472A
    const val WARN_FILL: Long = 0x38A2472A
    const val WARN_BORDER: Long = 0x3DA2472A
    // THE SCRIMS (light) — paper-tinted, never dark.
    const val SCRIM_TOP: Long = 0xB8E9E4D8
    const val SCRIM_BOTTOM: Long = 0xDBE9E4D8
    /**
     * The scrim RGB equals PAGE here too, so a scrim at full alpha matches the page.
     */
    const val SCRIM_NONE: Long = 0x00E9E4D8
    // THE LACQUER (light).
    const val BG: Long = 0xFFF7F4EC
    const val CARD: Long = 0xFFFFFDF7
    const val PAGE: Long = 0xFFE9E4D8
    const val HEADER_VEIL: Long = 0xF0F7F4EC
    /**
     * Light structural lines reuse INK's RGB at low alpha; 0x4D = 77/255, about 30%.
     */
    const val RAIL: Long = 0x4D0C0F15
    const val RAIL_SOFT: Long = 0x3D0C0F15
    const val RING: Long = 0x140C0F15
    // HAIRLINE ALPHA RAMP (light); see FamilyDark's same-named block.
    const val HAIR: Long = 0x260C0F15
    const val HAIR_SOFT: Long = 0x240C0F15
    const val HAIR_FAINT: Long = 0x140C0F15
    const val INK: Long = 0xFF0C0F15
    const val MUTED: Long = 0xFF5C6470
    /**
     * Same value as INK, and the polygon fill below shares this RGB.
     */
    const val POLY: Long = 0xFF0C0F15
    const val POLY_FILL: Long = 0x120C0F15
    const val STATE_OFFLINE: Long = 0xFFB8321E
    // Opacity of the honeycomb background pattern.
    const val HONEYCOMB_OPACITY: Float = 0.11f
}
