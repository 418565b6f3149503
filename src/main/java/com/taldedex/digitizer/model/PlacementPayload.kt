/*
 * Carries one placement request and turns it into a JSONObject with snake_case keys, nesting each
 * coordinate's own JSON and writing the preset by its presetKey.
 */
package com.taldedex.digitizer.model

import org.json.JSONObject

data class PlacementPayload(
    val targetWorld:         String = "vimor_morgarten",
    val mode:                String = "hybrid",
    val preset:              MorgartenPreset,
    val gpsWgs84:            Wgs84Coord,
    val swissLv95:           SwissLv95Coord,
    val vimorLocal:          VimorLocalCoord,
    val naturalLanguagePrompt: String
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("target_world",            targetWorld)
        put("mode",                    mode)
        put("preset",                  preset.presetKey)
        put("gps_wgs84",               gpsWgs84.toJsonObject())
        put("swiss_lv95",              swissLv95.toJsonObject())
        put("vimor_local",             vimorLocal.toJsonObject())
        // The prompt is sanitized only here, so the naturalLanguagePrompt property itself keeps
        // the unsanitized text.
        put("natural_language_prompt", DigitizerValidation.sanitizePrompt(naturalLanguagePrompt))
    }
}
