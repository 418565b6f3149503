/*
 * Validates and normalizes slugs and prompt text.
 */
package com.taldedex.digitizer.model

import java.util.Locale

object DigitizerValidation {

    val SLUG_REGEX: Regex = Regex("^[a-z0-9_]{3,64}$")
    const val MAX_PROMPT_CHARS: Int = 280

    fun isValidSlug(value: String): Boolean {
        if (value.contains("..") || value.contains("/") || value.contains("\\") || value.contains('\u0000')) {
            return false
        }
        return SLUG_REGEX.matches(value)
    }

    /**
     * For example, "My Scan!" becomes my_scan and "ab" becomes ab_scan. Input with no letters or
     * digits returns the fallback.
     */
    fun sanitizeSlug(raw: String, fallback: String = "morgarten_scan"): String {
        val cleaned = raw.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
            .take(64)
        return when {
            cleaned.length >= 3 && isValidSlug(cleaned) -> cleaned
            cleaned.isNotEmpty() -> (cleaned + "_scan").take(64)
            else -> fallback
        }
    }

    fun sanitizePrompt(raw: String): String {
        // Drops control characters other than newline and tab, including carriage returns, then
        // trims and cuts to 280 chars.
        val withoutControlChars = raw.replace(Regex("[\\p{Cntrl}&&[^\n\t]]"), "")
        return withoutControlChars.trim().take(MAX_PROMPT_CHARS)
    }
}
