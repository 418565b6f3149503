package com.taldedex.digitizer.model

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import org.json.JSONObject

/**
 * Client-side PKCE helpers for Supabase **Google OAuth**.
 */
object SupabasePkceAuth {
    const val DEFAULT_SUPABASE_URL = "https://your-project-ref.supabase.example"
    /** Custom scheme deep link for the OAuth callback. */
    const val REDIRECT_URI = "letzidigitizer://auth/callback"
    /** Pre-encoded for embedding in a Supabase authorize URL `redirect_to` query parameter. */
    const val REDIRECT_URI_ENCODED = "letzidigitizer%3A%2F%2Fauth%2Fcallback"
    /** OAuth scopes — encoded for the authorize URL. */
    const val OAUTH_SCOPES_ENCODED = "openid%20email%20profile"
    /** Claim key for the Digitizer app gate. */
    const val APP_CLAIM_KEY = "letzi-digitizer"

    /**
     * Generate a PKCE verifier + S256 challenge per RFC 7636.
     * [randomBytes] is used when it holds at least 32 bytes; otherwise a 32-byte buffer
     * is filled from a cryptographically random source.
     */
    fun generatePkcePair(randomBytes: ByteArray? = null): PkceChallengePair {
        // A supplied buffer shorter than 32 bytes is ignored rather than padded. 32 bytes encode
        // to a 43-character verifier, the minimum length RFC 7636 allows.
        val raw = randomBytes?.takeIf { it.size >= 32 } ?: SecureRandom().let { rng ->
            ByteArray(32).also { rng.nextBytes(it) }
        }
        // Base64url without padding gives only unreserved characters, so the verifier can be
        // hashed as US-ASCII and sent unescaped.
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        val challenge = computeCodeChallengeS256(verifier)
        // This method label must stay in step with code_challenge_method in
        // buildGoogleAuthorizeUrl.
        return PkceChallengePair(verifier, challenge, "s256")
    }

    /** S256(code_verifier) → Base64url without padding (RFC 7636). */
    fun computeCodeChallengeS256(codeVerifier: String): String {
        // The 32-byte SHA-256 digest encodes to a 43-character challenge.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * Build the Supabase authorize URL for **Google OAuth**.
     */
    fun buildGoogleAuthorizeUrl(
        supabaseUrl: String = DEFAULT_SUPABASE_URL,
        codeChallenge: String,
    ): String {
        val base = supabaseUrl.trim().trimEnd('/')
        // The challenge is inserted unescaped, which works only because base64url output needs no
        // URL escaping.
        return "$base/auth/v1/authorize" +
            "?provider=google" +
            "&redirect_to=$REDIRECT_URI_ENCODED" +
            "&code_challenge=$codeChallenge" +
            "&code_challenge_method=s256" +
            "&scopes=$OAUTH_SCOPES_ENCODED"
    }

    /**
     * True when this Supabase user or JWT payload carries the Digitizer application pass.
     * Checks `app_metadata.apps` containing [APP_CLAIM_KEY].
     */
    fun hasDigitizerAppClaim(userOrJwtPayload: JSONObject): Boolean {
        val appMeta = userOrJwtPayload.optJSONObject("app_metadata") ?: return false
        val apps = appMeta.optJSONArray("apps") ?: return false
        for (index in 0 until apps.length()) {
            // Entries are trimmed and matched exactly and case-sensitively. A missing app_metadata
            // or apps array yields false.
            if (apps.optString(index, "").trim() == APP_CLAIM_KEY) return true
        }
        return false
    }

    /** Parse a token or user JSON response into an [AuthSession1315]. */
    fun parseTokenResponse(tokenResponseJson: JSONObject): AuthSession1315 {
        val accessToken = tokenResponseJson.optString("access_token", "")
        // Accepts either a token response with a nested "user" object or a bare user object.
        val userObj = tokenResponseJson.optJSONObject("user") ?: tokenResponseJson
        // A missing id or email stays empty; no account's identity stands in for it.
        val userId = userObj.optString("id", "").trim()
        val email = userObj.optString("email", "").trim()
        val sigilSeed = AccountSigil1315.resolveSigilSeedFromUserJson(userObj)
        // googleSub is kept only when the resolved seed differs from userId; otherwise it is null.
        val googleSub = sigilSeed.takeIf { it != userId }
        val hasClaim = hasDigitizerAppClaim(userObj)
        // A bare user object with an id counts as signed in even without an access token.
        val isSignedIn = accessToken.isNotEmpty() ||
            userObj.has("id")
        return AuthSession1315(
            isSignedIn = isSignedIn,
            userId = userId,
            email = email,
            googleSub = googleSub,
            sigilSeed = sigilSeed,
            hasAppClaim = hasClaim,
            accessToken = accessToken,
            authModeLabel = "GOOGLE OAUTH PKCE",
        )
    }

    /**
     * Build the PKCE token-exchange body from the auth code and code verifier.
     */
    fun buildPkceTokenExchangeBody(authCode: String, codeVerifier: String): JSONObject =
        JSONObject().apply {
            put("auth_code", authCode.trim())
            put("code_verifier", codeVerifier.trim())
        }

    fun createSignedOutSession(): AuthSession1315 =
        AuthSession1315(
            isSignedIn = false,
            userId = "",
            email = "",
            googleSub = null,
            sigilSeed = "",
            hasAppClaim = false,
            accessToken = "",
            authModeLabel = "SIGNED OUT",
        )

    fun createOwnerDevFieldSession(email: String = "field.owner@example.com"): AuthSession1315 =
        AuthSession1315(
            isSignedIn = true,
            userId = "0f1c8b1a-9d2e-4f3a-8c7b-1d2e3f4a5b6c",
            email = email,
            googleSub = "108294719283746513150",
            sigilSeed = "108294719283746513150",
            hasAppClaim = true,
            accessToken = "owner-field-pkce-session",
            authModeLabel = "OFFLINE FIELD MODE · OWNER CLAIM",
        )

    /**
     * Demo account that is signed in but lacks the Digitizer **APP CLAIM**.
     */
    fun createUnlistedGoogleSession(email: String = "visitor.outside@example.com"): AuthSession1315 =
        AuthSession1315(
            isSignedIn = true,
            userId = "user-2-8c7b1d2e3f4a",
            email = email,
            googleSub = "user-2-8c7b1d2e3f4a",
            sigilSeed = "user-2-8c7b1d2e3f4a",
            hasAppClaim = false,
            accessToken = "unlisted-google-pkce-session",
            authModeLabel = "GOOGLE OAUTH PKCE · NO CLAIM",
        )

    fun toJsonString(session: AuthSession1315): String = JSONObject().apply {
        put("isSignedIn", session.isSignedIn)
        put("userId", session.userId)
        put("email", session.email)
        // A null googleSub is stored as "", and fromJsonString maps "" back to null, so the round
        // trip keeps null.
        put("googleSub", session.googleSub.orEmpty())
        put("sigilSeed", session.sigilSeed)
        put("hasAppClaim", session.hasAppClaim)
        put("accessToken", session.accessToken)
        put("authModeLabel", session.authModeLabel)
    }.toString()

    fun fromJsonString(rawJson: String?): AuthSession1315 {
        // Null or blank input means no stored session.
        if (rawJson.isNullOrBlank()) return createSignedOutSession()
        return runCatching {
            val obj = JSONObject(rawJson)
            // These returns exit fromJsonString directly, because runCatching is inline. Any parse
            // error also falls through to the signed-out session.
            if (!obj.optBoolean("isSignedIn", false)) return createSignedOutSession()
            val email = obj.optString("email", "").trim()
            // A blank email, or one ending in the rejected domain suffix, restores as signed out
            // even if isSignedIn was true.
            if (email.isBlank() || email.endsWith("@pm.me", ignoreCase = true)) return createSignedOutSession()
            AuthSession1315(
                isSignedIn = true,
                userId = obj.optString("userId", ""),
                email = email,
                googleSub = obj.optString("googleSub", "").ifEmpty { null },
                sigilSeed = obj.optString("sigilSeed", ""),
                hasAppClaim = obj.optBoolean("hasAppClaim", false),
                accessToken = obj.optString("accessToken", ""),
                authModeLabel = obj.optString("authModeLabel", "GOOGLE OAUTH PKCE"),
            )
        }.getOrDefault(createSignedOutSession())
    }
}
