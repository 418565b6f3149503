package com.taldedex.digitizer.model

/** A PKCE code verifier with its S256 code challenge and the challenge method (RFC 7636). */
data class PkceChallengePair(
    val codeVerifier: String,
    val codeChallenge: String,
    val codeChallengeMethod: String
)
