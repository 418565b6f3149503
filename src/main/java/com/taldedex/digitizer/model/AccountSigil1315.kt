/*
 * Derives a repeatable sigil for an account. A seed string, chosen from a Google subject or the
 * auth user id, is hashed with 32-bit FNV-1a. The hash then picks one of four inner SVG path
 * shapes and supplies a hex label. Nothing is stored, so one seed always maps to the same sigil.
 */
package com.taldedex.digitizer.model

import java.util.Locale
import org.json.JSONObject

object AccountSigil1315 {

    // FNV-1a 32-bit offset basis
    const val FNV_OFFSET_BASIS = -0x7ee3623b
    const val FNV_PRIME = 0x01000193

    const val SIGIL_OUTLINE = "M20 4 L33.9 12 L33.9 28 L20 36 L6.1 28 L6.1 12 Z"

    /**
     * Four shapes to match the two-bit index from sigilVariant.
     */
    val SIGIL_INNER: List<String> = listOf(
        "M20 10 L27 14 L27 22 L20 26 L13 22 L13 14 Z",
        "M20 12 L25.5 15 L25.5 21 L20 24 L14.5 21 L14.5 15 Z M20 4 L20 12 M33.9 28 L27 24",
        "M20 4 L20 36 M6.1 12 L33.9 28 M33.9 12 L6.1 28",
        "M13 16 L27 16 M13 24 L27 24 M20 8 L20 32"
    )

    fun sigilHash(seed: String): UInt {
        var hash = FNV_OFFSET_BASIS.toUInt()
        // Mixes one UTF-16 char code per step, and UInt multiplication wraps modulo 2^32.
        for (ch in seed) {
            hash = hash xor ch.code.toUInt()
            hash *= FNV_PRIME.toUInt()
        }
        return hash
    }

    fun sigilHex(seed: String): String =
        sigilHash(seed).toString(16).padStart(8, '0').lowercase(Locale.US)

    // Low two bits of the hash pick one of the four inner shapes
    fun sigilVariant(seed: String): Int =
        (sigilHash(seed) and 3u).toInt()

    fun sigilPath(seed: String): String =
        SIGIL_INNER[sigilVariant(seed)]

    /**
     * For example, ab-cd-ef-12-34 gives ABCDEF12, while an empty or all-dash seed falls back to
     * the uppercased hash hex.
     */
    fun sigilIdShort(seed: String): String =
        seed.replace("-", "")
            .take(8)
            .uppercase(Locale.US)
            .ifEmpty {
                sigilHex(seed).uppercase(Locale.US)
            }

    /**
     * A null or blank sub falls back to the trimmed user id.
     */
    fun resolveSigilSeed(googleSub: String?, authUserId: String): String {
        val cleanSub = googleSub?.trim().orEmpty()
        return if (cleanSub.isNotEmpty()) cleanSub else authUserId.trim()
    }

    /**
     * The first Google identity with a non-blank identity_data.sub, or failing that its own id,
     * wins. Otherwise the trimmed top-level id is returned, which may be empty.
     */
    fun resolveSigilSeedFromUserJson(userJson: JSONObject): String {
        val authUserId = userJson.optString("id", "").trim()
        val identities = userJson.optJSONArray("identities")
        if (identities != null) {
            for (i in 0 until identities.length()) {
                val ident = identities.optJSONObject(i) ?: continue
                if (ident.optString("provider", "").equals("google", ignoreCase = true)) {
                    val identData = ident.optJSONObject("identity_data")
                    val subFromData = identData?.optString("sub", "")?.trim().orEmpty()
                    if (subFromData.isNotEmpty()) return subFromData
                    val subFallback = ident.optString("id", "").trim()
                    if (subFallback.isNotEmpty()) return subFallback
                }
            }
        }
        return authUserId
    }
}
