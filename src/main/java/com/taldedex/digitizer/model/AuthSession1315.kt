/*
 * Immutable snapshot of a user session. The sigil variant and hex are recomputed from sigilSeed on
 * every read rather than stored.
 */
package com.taldedex.digitizer.model

data class AuthSession1315(
    val isSignedIn: Boolean,
    val userId: String,
    val email: String,
    val googleSub: String?,
    val sigilSeed: String,
    val hasAppClaim: Boolean,
    val accessToken: String,
    val authModeLabel: String
) {
    val sigilVariant: Int
        get() = AccountSigil1315.sigilVariant(sigilSeed)

    val sigilHex: String
        get() = AccountSigil1315.sigilHex(sigilSeed)
}
