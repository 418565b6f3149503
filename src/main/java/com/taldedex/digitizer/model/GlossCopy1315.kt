/*
 * Holds the fixed text for the GLOSS card surface: one constant card, built when the object is
 * initialized, and a function that builds an account sigil card on each call. Both give
 * GlossCardContent1315 values. The sigil card gets its hex string and lattice variant from
 * AccountSigil1315 with the same seed.
 */
package com.taldedex.digitizer.model

/**
 * The fixed copy for the GLOSS card surface.
 */
object GlossCopy1315 {

    /**
     * The fixed card explaining the app's name.
     */
    val nameCard: GlossCardContent1315 = GlossCardContent1315(
        kicker = "LETZI-LABS \u00b7 MORGARTEN \u00b7 1315",
        word = "Letzi Digitizer",
        pronunciation = "/\u02c8l\u025bt.tsi \u02c8d\u026ad\u0292.\u026a.ta\u026a.z\u0259r/ \u00b7 1315 Morgarten",
        gloss = "Letzi (Swiss German): defensive timber-and-stone border rampart at Morgarten (15 November 1315).",
        body = "Turns the Pixel 11 Pro into a 4-channel metric 3D scanner (8\u00d78 Laser ToF, ARCore 16-bit depth, 200 Hz IMU and 2-point AR tape measure) that streams 1-to-N photos or 4K 60fps walk-around video to hellebarde's headless Blender 5.2 baker to build true-scale 3D objects (.GLB) for your 3D Object Library and optional ViMor Morgarten world placement.",
    )

    /**
     * The account sigil card, derived from [seed]; a blank [email] falls back to "letzi-labs".
     */
    fun sigilCard(seed: String, email: String): GlossCardContent1315 {
        // Hex and variant both come from the same seed, so the headword and pronunciation lines
        // describe the same sigil.
        val hex = AccountSigil1315.sigilHex(seed)
        val variant = AccountSigil1315.sigilVariant(seed)
        // ifBlank treats empty and whitespace-only emails alike: for example, an email of "  "
        // puts "letzi-labs" in the gloss line.
        return GlossCardContent1315(
            kicker = "ACCOUNT SIGIL \u00b7 FORM B 40-GRID",
            word = "Sigil \u00b7 #$hex",
            pronunciation = "FNV-1a 32-bit hex $hex \u00b7 Lattice $variant of 0\u20133",
            gloss = "Account: ${email.ifBlank { "letzi-labs" }} \u00b7 Deterministic geometric mark.",
            body = "A signed-in person is drawn as this 40-grid hexagon sigil, never as a profile photo, initials or uploaded avatar. Derived deterministically via 32-bit FNV-1a over the Google sub (or Supabase auth user id), it draws the exact same lattice across every letzi-labs surface and is stored nowhere.",
        )
    }
}
