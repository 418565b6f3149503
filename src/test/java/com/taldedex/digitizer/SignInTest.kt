/*
 * Tests sign-in through the header pill against SupabaseAuthStub, a local HTTP server that
 * redirects to the app's callback link and exchanges codes. The app saves a PKCE verifier in
 * preferences before opening the authorize URL. browse follows that URL without redirects and
 * turns the Location header into the callback intent. That intent goes to a running activity, to a
 * fresh launch, or to an activity whose verifier was swapped. The last test checks the PKCE,
 * claim, sigil and session JSON helpers directly.
 */
package com.taldedex.digitizer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.AppTestSupport.waitForText
import com.taldedex.digitizer.model.AccountSigil1315
import com.taldedex.digitizer.model.SupabasePkceAuth
import com.taldedex.digitizer.ui.PREF_PKCE_VERIFIER
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import stubs.SupabaseAuthStub

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val email = "field.owner@example.org"
    private val googleSub = "108294719283746513150"
    /**
     * The pill text shown once signed in: a hash mark and the sigil of the Google subject the stub
     * returns.
     */
    private val pill = "#" + AccountSigil1315.sigilHex(googleSub)
    private lateinit var auth: HttpServer

    @Before fun setUp() {
        val port = AppTestSupport.freePort()
        auth = SupabaseAuthStub.start(port, email, googleSub, listOf("letzi-digitizer"))
        AppTestSupport.pointSettingsAt(supabaseUrl = "http://127.0.0.1:$port")
    }

    @After fun tearDown() = auth.stop(0)

    /** Taps the pill and returns the authorize URL that the app opened. */
    private fun ActivityController<MainActivity>.startSignIn(): String {
        compose.click("SIGN IN")
        return AppTestSupport.nextViewIntent(get())!!.dataString!!
    }

    /** Plays the browser: the stand-in redirects to the app's callback link. */
    private fun browse(authorizeUrl: String): Intent {
        val connection = URL(authorizeUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location, the app's callback link, can be
        // handed to the activity as a browser would.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
    }

    @Test fun signInThroughThePillAndTheCallbackIsKeptUntilSignOut() {
        val controller = AppTestSupport.launch()
        val authorizeUrl = controller.startSignIn()
        // The verifier must already be saved before the browser step, and the URL carries its S256
        // challenge.
        val verifier = AppTestSupport.prefs.getString(PREF_PKCE_VERIFIER, null)!!
        assertEquals(SupabasePkceAuth.computeCodeChallengeS256(verifier), Uri.parse(authorizeUrl).getQueryParameter("code_challenge"))

        controller.newIntent(browse(authorizeUrl))
        compose.waitForText(pill)
        compose.click("SETTINGS")
        compose.onNodeWithText("Account: $email · Deterministic geometric mark.").assertExists()
        compose.onNodeWithText("App claim YES · GOOGLE OAUTH PKCE").assertExists()

        // Recreating drops in-memory state, so the pill reappearing shows that the session was
        // stored.
        controller.recreate()
        compose.waitForText(pill)
        compose.click("SETTINGS")
        compose.click("SIGN OUT")
        compose.onNodeWithText("SIGN IN").assertExists()
        compose.onNodeWithText(pill).assertDoesNotExist()
    }

    @Test fun aColdStartThroughTheCallbackSignsIn() {
        val first = AppTestSupport.launch()
        val callback = browse(first.startSignIn())
        // The first activity is fully torn down. The callback then arrives as the launch intent of
        // a new activity, which must find the verifier in preferences.
        first.pause().stop().destroy()
        AppTestSupport.launch(callback)
        compose.waitForText(pill)
    }

    @Test fun aWrongVerifierLeavesTheAppSignedOut() {
        val controller = AppTestSupport.launch()
        val callback = browse(controller.startSignIn())
        // A fresh verifier replaces the saved one, so the code exchange fails: the challenge sent
        // earlier no longer matches.
        AppTestSupport.prefs.edit().putString(PREF_PKCE_VERIFIER, SupabasePkceAuth.generatePkcePair().codeVerifier).commit()
        controller.newIntent(callback)
        compose.waitForText("Sign-in failed · the PKCE code exchange was refused")
        compose.onNodeWithText("SIGN IN").assertExists()
    }

    @Test fun pkceClaimSeedAndRestoreRules() {
        // RFC 7636, appendix B.
        val rfcOctets = intArrayOf(
            116, 24, 223, 180, 151, 153, 224, 37, 79, 250, 96, 125, 216, 173, 187, 186,
            22, 212, 37, 77, 105, 214, 191, 240, 91, 88, 5, 88, 83, 132, 141, 121,
        ).map { it.toByte() }.toByteArray()
        // 32 octets encode to a 43-character base64url verifier with no padding, and the challenge
        // is the S256 of that verifier.
        val pair = SupabasePkceAuth.generatePkcePair(rfcOctets)
        assertEquals("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", pair.codeVerifier)
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", pair.codeChallenge)
        assertEquals(43, SupabasePkceAuth.generatePkcePair(ByteArray(31)).codeVerifier.length)

        val user = JSONObject(
            """{"id":"user-1","email":" a@b.example ","app_metadata":{"apps":[" letzi-digitizer "]},
               "identities":[{"provider":"github","id":"gh"},{"provider":"Google","id":"gid","identity_data":{"sub":""}}]}""",
        )
        // Claim matching trims each entry but keeps case, so "Letzi-Digitizer" fails.
        assertTrue(SupabasePkceAuth.hasDigitizerAppClaim(user))
        assertFalse(SupabasePkceAuth.hasDigitizerAppClaim(JSONObject("""{"app_metadata":{"apps":["Letzi-Digitizer"]}}""")))
        val session = SupabasePkceAuth.parseTokenResponse(JSONObject().put("access_token", "t").put("user", user))
        // The Google identity is found despite the capitalised provider name, and its id seeds the
        // sigil even though identity_data.sub is blank. The GitHub identity is ignored.
        assertEquals("gid", session.sigilSeed)
        assertEquals("gid", session.googleSub)
        assertEquals("a@b.example", session.email)
        val noUser = SupabasePkceAuth.parseTokenResponse(JSONObject().put("access_token", "t"))
        // With no user object, userId and email default to empty strings.
        assertEquals(listOf("", ""), listOf(noUser.userId, noUser.email))
        assertEquals("user-1", AccountSigil1315.resolveSigilSeed(" ", " user-1 "))

        assertEquals("811c9dc5", AccountSigil1315.sigilHex(""))
        assertEquals("e40c292c", AccountSigil1315.sigilHex("a"))
        // Here the eight characters before the hyphen come back upper-cased.
        assertEquals("0F1C8B1A", AccountSigil1315.sigilIdShort("0f1c8b1a-9d2e-4f3a"))

        // Sessions round-trip through JSON unchanged, with and without googleSub.
        assertEquals(session, SupabasePkceAuth.fromJsonString(SupabasePkceAuth.toJsonString(session)))
        val noSub = session.copy(googleSub = null)
        assertEquals(noSub, SupabasePkceAuth.fromJsonString(SupabasePkceAuth.toJsonString(noSub)))
        // Changing only the email makes the restored session not signed in. Malformed JSON
        // restores as signed out rather than throwing.
        assertFalse(SupabasePkceAuth.fromJsonString(SupabasePkceAuth.toJsonString(session.copy(email = "x@pm.me"))).isSignedIn)
        assertFalse(SupabasePkceAuth.fromJsonString("{not json").isSignedIn)
    }
}
