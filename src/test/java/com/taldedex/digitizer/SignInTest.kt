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
import org.junit.After
import org.junit.Assert.assertEquals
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
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
    }

    @Test fun signInThroughThePillAndTheCallbackIsKeptUntilSignOut() {
        val controller = AppTestSupport.launch()
        val authorizeUrl = controller.startSignIn()
        val verifier = AppTestSupport.prefs.getString(PREF_PKCE_VERIFIER, null)!!
        assertEquals(SupabasePkceAuth.computeCodeChallengeS256(verifier), Uri.parse(authorizeUrl).getQueryParameter("code_challenge"))

        controller.newIntent(browse(authorizeUrl))
        compose.waitForText(pill)
        compose.click("SETTINGS")
        compose.onNodeWithText("Account: $email · Deterministic geometric mark.").assertExists()
        compose.onNodeWithText("App claim YES · GOOGLE OAUTH PKCE").assertExists()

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
        first.pause().stop().destroy()
        AppTestSupport.launch(callback)
        compose.waitForText(pill)
    }

    @Test fun aWrongVerifierLeavesTheAppSignedOut() {
        val controller = AppTestSupport.launch()
        val callback = browse(controller.startSignIn())
        AppTestSupport.prefs.edit().putString(PREF_PKCE_VERIFIER, SupabasePkceAuth.generatePkcePair().codeVerifier).commit()
        controller.newIntent(callback)
        compose.waitForText("Sign-in failed · the PKCE code exchange was refused")
        compose.onNodeWithText("SIGN IN").assertExists()
    }
}
