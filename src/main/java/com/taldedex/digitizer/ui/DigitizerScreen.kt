/*
 * Builds the app's single Compose screen and owns the state that its three areas share.
 * DigitizerScreen reads stored settings from SharedPreferences, pushes the stored relay URLs into
 * the relay client, and completes a PKCE sign-in when a callback code arrives. It then shows a
 * header, the update banner, tab chips and a status badge, followed by the capture, library or
 * settings area. The session fields, the badge state, the last relay result and the offline-queue
 * count are created once in DigitizerScreen and passed down. CaptureArea writes to them,
 * LibraryArea and the badge read them, and the settings callbacks write changes back to both state
 * and prefs. Sign-in has a fixed order: startSignIn commits a verifier before the browser opens,
 * and the callback effect later reads that verifier back to exchange the code.
 */
package com.taldedex.digitizer.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldedex.digitizer.BuildConfig
import com.taldedex.digitizer.R
import com.taldedex.digitizer.camera.DigitizerCameraController
import com.taldedex.digitizer.model.AccountSigil1315
import com.taldedex.digitizer.model.AuthSession1315
import com.taldedex.digitizer.model.CaptureMode
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.model.DigitizerValidation
import com.taldedex.digitizer.model.FreshnessWord1315
import com.taldedex.digitizer.model.GlossCardContent1315
import com.taldedex.digitizer.model.GlossCopy1315
import com.taldedex.digitizer.model.InfoTipCopy1315
import com.taldedex.digitizer.model.MorgartenPreset
import com.taldedex.digitizer.model.OrbitRing
import com.taldedex.digitizer.model.PlacementPayload
import com.taldedex.digitizer.model.PreviewLod
import com.taldedex.digitizer.model.ReleaseNotesCatalog1315
import com.taldedex.digitizer.model.ScanJobRequest
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.SupabasePkceAuth
import com.taldedex.digitizer.model.SwissLv95Converter
import com.taldedex.digitizer.model.ThemeChoice
import com.taldedex.digitizer.model.UnitFormatter1315
import com.taldedex.digitizer.model.UnitSystem
import com.taldedex.digitizer.model.UxState1315
import com.taldedex.digitizer.model.Vertex3D
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.network.OtaReleaseInfo
import com.taldedex.digitizer.network.RelaySubmissionResult
import com.taldedex.digitizer.sensor.LiveSensorTelemetryState
import com.taldedex.digitizer.sensor.PixelMetricDepthEngine
import com.taldedex.digitizer.ui.theme.FamilyDark
import com.taldedex.digitizer.ui.theme.FamilyLight
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** SharedPreferences file and keys of the persisted settings. */
const val PREFS_NAME = "letzi_digitizer"
/**
 * The theme and unit keys hold each enum's wireValue; the two relay URL keys hold raw text,
 * written on every keystroke in the relay settings.
 */
const val PREF_THEME = "theme_choice"
const val PREF_UNITS = "unit_system"
const val PREF_TAILSCALE_URL = "tailscale_url"
const val PREF_CLOUD_RELAY_URL = "cloud_relay_url"
const val PREF_SUPABASE_URL = "supabase_url"
const val PREF_SUPABASE_ANON_KEY = "supabase_anon_key"
/**
 * Holds the PKCE verifier from startSignIn until the callback effect uses it; it is removed only
 * after a successful exchange.
 */
const val PREF_PKCE_VERIFIER = "pkce_verifier"
/**
 * Holds the session as JSON from SupabasePkceAuth.toJsonString; signing out overwrites it with a
 * signed-out session rather than removing the key.
 */
const val PREF_AUTH_SESSION = "auth_session"

/**
 * The dark colour set, built from the FamilyDark constants; DigitizerScreen picks it whenever the
 * theme choice does not resolve to light.
 */
private val DarkPalette1315 = Palette1315(
    page = Color(FamilyDark.PAGE), bg = Color(FamilyDark.BG), card = Color(FamilyDark.CARD),
    ink = Color(FamilyDark.INK), muted = Color(FamilyDark.MUTED), hair = Color(FamilyDark.HAIR),
    ring = Color(FamilyDark.RING), rail = Color(FamilyDark.RAIL), gold = Color(FamilyDark.GOLD),
    goldSoft = Color(FamilyDark.GOLD_SOFT), poly = Color(FamilyDark.POLY), polyFill = Color(FamilyDark.POLY_FILL),
    warn = Color(FamilyDark.WARN), warnSoft = Color(FamilyDark.WARN_SOFT), goldFill = Color(FamilyDark.GOLD_FILL),
    goldBorder = Color(FamilyDark.GOLD_BORDER), warnFill = Color(FamilyDark.WARN_FILL),
    warnBorder = Color(FamilyDark.WARN_BORDER), onGold = Color(FamilyDark.ON_GOLD),
    stateOffline = Color(FamilyDark.STATE_OFFLINE), scrimBottom = Color(FamilyDark.SCRIM_BOTTOM),
    honeycombOpacity = FamilyDark.HONEYCOMB_OPACITY,
)

/**
 * The light colour set, built field for field like the dark one but from the FamilyLight
 * constants.
 */
private val LightPalette1315 = Palette1315(
    page = Color(FamilyLight.PAGE), bg = Color(FamilyLight.BG), card = Color(FamilyLight.CARD),
    ink = Color(FamilyLight.INK), muted = Color(FamilyLight.MUTED), hair = Color(FamilyLight.HAIR),
    ring = Color(FamilyLight.RING), rail = Color(FamilyLight.RAIL), gold = Color(FamilyLight.GOLD),
    goldSoft = Color(FamilyLight.GOLD_SOFT), poly = Color(FamilyLight.POLY), polyFill = Color(FamilyLight.POLY_FILL),
    warn = Color(FamilyLight.WARN), warnSoft = Color(FamilyLight.WARN_SOFT), goldFill = Color(FamilyLight.GOLD_FILL),
    goldBorder = Color(FamilyLight.GOLD_BORDER), warnFill = Color(FamilyLight.WARN_FILL),
    warnBorder = Color(FamilyLight.WARN_BORDER), onGold = Color(FamilyLight.ON_GOLD),
    stateOffline = Color(FamilyLight.STATE_OFFLINE), scrimBottom = Color(FamilyLight.SCRIM_BOTTOM),
    honeycombOpacity = FamilyLight.HONEYCOMB_OPACITY,
)

/** A new job id for a capture session; it passes [DigitizerValidation.isValidSlug]. */
private fun newJobId(): String = "job_${System.currentTimeMillis()}"

/**
 * The app's one screen: header with brand mark and login pill, the OTA update banner, the three
 * [TopNavTab1315] areas and the [UxState1315] badge.
 */
@Composable
fun DigitizerScreen(
    depthEngine: PixelMetricDepthEngine,
    cameraController: DigitizerCameraController,
    relayClient: DualPathRelayClient,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    oauthCallbackCode: String?,
    onOAuthCallbackConsumed: () -> Unit,
) {
    // context, scope and prefs are passed down to the areas; scope is the screen's scope, so work
    // launched in it outlives a tab switch.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // The relay URL settings reach the client before any network call.
    remember(relayClient) {
        // Keyed on relayClient, so this block runs once per client instance during composition. A
        // key with no stored value leaves that client URL as it was.
        prefs.getString(PREF_TAILSCALE_URL, null)?.let { relayClient.tailscaleUrl = it }
        prefs.getString(PREF_CLOUD_RELAY_URL, null)?.let { relayClient.cloudRelayUrl = it }
    }
    // A stored value wins over the BuildConfig default. Both values are read once and then kept
    // for the life of this composition.
    val supabaseUrl = remember { prefs.getString(PREF_SUPABASE_URL, null) ?: BuildConfig.SUPABASE_URL }
    val supabaseAnonKey = remember { prefs.getString(PREF_SUPABASE_ANON_KEY, null) ?: BuildConfig.SUPABASE_ANON_KEY }

    // Settings' onTheme writes the new choice back under PREF_THEME, so it is restored by this
    // line on the next start.
    var themeChoice by remember { mutableStateOf(ThemeChoice.fromStored(prefs.getString(PREF_THEME, null))) }
    var units by remember { mutableStateOf(UnitSystem.fromWireValue(prefs.getString(PREF_UNITS, null))) }
    // The palette is chosen again on every recomposition; the system dark flag is handed to
    // resolveIsLight so the stored choice can take it into account.
    val p = if (themeChoice.resolveIsLight(isSystemInDarkTheme())) LightPalette1315 else DarkPalette1315

    // The selected tab is not persisted; each new composition opens on CAPTURE.
    var tab by remember { mutableStateOf(TopNavTab1315.CAPTURE) }
    // The badge state is shared: CaptureArea sets it to USED, FAILED, NO_DATA or LOADING, and
    // submitScanJob receives it to report the upload's outcome.
    val uxState = remember { mutableStateOf(UxState1315.NO_DATA) }
    // Remembered here rather than inside CaptureArea, so the object fields and job id survive
    // switching to another tab and back.
    val session = remember { CaptureSession1315() }

    val otaReleaseState = remember { mutableStateOf<OtaReleaseInfo?>(null) }
    val otaStatusLine = remember { mutableStateOf("") }
    val showUpdateBanner = remember { mutableStateOf(false) }
    // Runs the startup update check once per relay client; it fills the release info, the status
    // line and the banner flag.
    LaunchedEffect(relayClient) { otaStartupCheck(relayClient, otaReleaseState, otaStatusLine, showUpdateBanner) }
    // Used by both the banner's UPDATE button and the settings card; each press launches a
    // separate self-update coroutine in the screen scope.
    val runOtaUpdate: () -> Unit = {
        scope.launch { launchOtaSelfUpdate(relayClient, context, otaStatusLine, otaReleaseState) }
    }

    val lastRelayResult = remember { mutableStateOf<RelaySubmissionResult?>(null) }
    // Seeded from the client once. After that it changes only through submitScanJob and the
    // clear-queue callback, which rereads the count from the client.
    val offlineQueuedCount = remember { mutableIntStateOf(relayClient.getOfflineQueuedCount()) }

    // Restores the last saved session, so a signed-in user stays signed in across restarts.
    var authSession by remember { mutableStateOf(SupabasePkceAuth.fromJsonString(prefs.getString(PREF_AUTH_SESSION, null))) }
    var signInFailure by remember { mutableStateOf<String?>(null) }
    // Every session change goes through here, so the state and the stored JSON stay in step; apply
    // writes the JSON in the background.
    val saveSession: (AuthSession1315) -> Unit = {
        authSession = it
        prefs.edit().putString(PREF_AUTH_SESSION, SupabasePkceAuth.toJsonString(it)).apply()
    }
    // Restarts whenever the callback code changes. Once the caller clears the code, the effect
    // runs again with null and returns at once.
    LaunchedEffect(oauthCallbackCode) {
        val code = oauthCallbackCode ?: return@LaunchedEffect
        // Reads the verifier that startSignIn committed before it opened the browser.
        val verifier = prefs.getString(PREF_PKCE_VERIFIER, null).orEmpty()
        val signedIn = relayClient.exchangeSupabasePkceCode(supabaseUrl, supabaseAnonKey, code, verifier)
        // Success needs both a non-null result and isSignedIn; any other outcome shows the failure
        // line instead.
        if (signedIn != null && signedIn.isSignedIn) {
            saveSession(signedIn)
            signInFailure = null
            // The verifier is removed only on success, so after a refused exchange it stays stored
            // until the next startSignIn overwrites it.
            prefs.edit().remove(PREF_PKCE_VERIFIER).apply()
            DigitizerDiagnosticsLog.append("AUTH", "Signed in as ${signedIn.email} (sigil #${signedIn.sigilHex})")
        } else {
            signInFailure = "Sign-in failed · the PKCE code exchange was refused"
            DigitizerDiagnosticsLog.append("AUTH", "PKCE code exchange failed")
        }
        // Called on both paths, so the same code is never exchanged twice.
        onOAuthCallbackConsumed()
    }
    // Each press makes a new verifier and challenge pair, replacing any earlier verifier. The
    // authorize URL carries only the challenge, and the verifier stays in prefs.
    val startSignIn: () -> Unit = {
        val pair = SupabasePkceAuth.generatePkcePair()
        // commit, not apply: a cold start through the callback link must find the verifier.
        prefs.edit().putString(PREF_PKCE_VERIFIER, pair.codeVerifier).commit()
        val url = SupabasePkceAuth.buildGoogleAuthorizeUrl(supabaseUrl, pair.codeChallenge)
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // The whole screen scrolls as one column, so long areas such as the log or the photo list
    // extend the page rather than scrolling by themselves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.page)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header: brand mark, app name, then the login pill.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(
                painter = painterResource(R.drawable.ic_mora_1315_outline),
                contentDescription = stringResource(R.string.brand_mark_desc),
                modifier = Modifier.size(28.dp),
            )
            // weight(1f) lets the name take the spare width, which pushes the login pill to the
            // right end.
            Text(
                text = stringResource(R.string.app_name),
                color = p.ink,
                fontFamily = IbmPlexSansFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // When signed out, the pill starts sign-in; when signed in, it jumps to the settings
            // tab where the account card is.
            LoginPill(p, authSession, onClick = { if (!authSession.isSignedIn) startSignIn() else tab = TopNavTab1315.SETTINGS })
        }
        // The failure line stays until a later successful exchange sets signInFailure back to
        // null.
        signInFailure?.let { Label(it, p.warn) }
        // The flag is set by otaStartupCheck; the release is read with safe calls because its
        // state is separate from the flag.
        if (showUpdateBanner.value) {
            val release = otaReleaseState.value
            Row(
                modifier = Modifier.fillMaxWidth().background(p.goldFill, RoundedCornerShape(8.dp))
                    .border(1.dp, p.goldBorder, RoundedCornerShape(8.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the remote build, version and title of the release found by the check.
                Label(
                    "UPDATE AVAILABLE · Build ${release?.remoteBuild} (${release?.remoteVersion}) · ${release?.title}",
                    p.ink, Modifier.weight(1f),
                )
                GoldButton(p, "UPDATE", runOtaUpdate)
            }
        }
        // One chip per tab, in enum order; the chip for the current tab is shown selected.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            TopNavTab1315.entries.forEach { entry ->
                Chip(p, entry.label, tab == entry) { tab = entry }
            }
        }
        // Badge row: FAILED is drawn in the warning colours, and every other state is drawn on
        // gold.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = uxState.value.badgeLabel,
                style = MonoTnumStyle,
                color = if (uxState.value == UxState1315.FAILED) p.warn else p.onGold,
                modifier = Modifier.background(if (uxState.value == UxState1315.FAILED) p.warnFill else p.gold, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            Label(uxState.value.headline, p.muted)
        }
        // Only the selected area is composed, so state remembered inside an area, such as preview
        // angles or typed relay URLs, resets when its tab is left.
        when (tab) {
            TopNavTab1315.CAPTURE -> CaptureArea(
                p, units, depthEngine, cameraController, relayClient, permissionsGranted, onRequestPermissions,
                session, uxState, lastRelayResult, offlineQueuedCount, scope,
            )
            // The queue count is passed as a plain Int read from the state, so the library
            // recomposes when the count changes.
            TopNavTab1315.PREVIEW_3D -> LibraryArea(p, units, depthEngine, relayClient, session, lastRelayResult, offlineQueuedCount.intValue)
            // Each settings callback updates the state here and persists it, so the change shows
            // at once and is restored on the next start.
            TopNavTab1315.SETTINGS -> SettingsArea(
                p, context, prefs, relayClient, depthEngine, authSession,
                onSignOut = { saveSession(SupabasePkceAuth.createSignedOutSession()) },
                themeChoice = themeChoice,
                onTheme = { themeChoice = it; prefs.edit().putString(PREF_THEME, it.wireValue).apply() },
                units = units,
                onUnits = { units = it; prefs.edit().putString(PREF_UNITS, it.wireValue).apply() },
                offlineQueuedCount = offlineQueuedCount.intValue,
                onClearQueue = { relayClient.clearOfflineQueue(); offlineQueuedCount.intValue = relayClient.getOfflineQueuedCount() },
                otaStatusLine = otaStatusLine.value,
                onOtaUpdate = runOtaUpdate,
            )
        }
    }
}

/** The capture session's own fields; RESET starts a new job id. */
private class CaptureSession1315 {
    /**
     * Each field is Compose state, so an edit made in any area recomposes whatever reads it.
     */
    var objectName by mutableStateOf("")
    var description by mutableStateOf("")
    var placementPrompt by mutableStateOf("")
    var knownSize by mutableStateOf("")
    var category by mutableStateOf(SubjectCategory.PROP)
    var captureMode by mutableStateOf(CaptureMode.PHOTO_ORBIT)
    var preset by mutableStateOf(MorgartenPreset.UNCLES_BARN)
    var biometricConsent by mutableStateOf(false)
    var measureOpen by mutableStateOf(false)
    /**
     * Set from the clock when the session is created and replaced only by RESET in the photo orbit
     * controls.
     */
    var jobId by mutableStateOf(newJobId())
    var lastRequest by mutableStateOf<ScanJobRequest?>(null)
    /**
     * Derived from objectName on every read, so photos, videos and the upload always use the
     * current name's slug.
     */
    val slug: String get() = DigitizerValidation.sanitizeSlug(objectName)
}

/**
 * The pill shape comes from RoundedCornerShape(50), which is 50 percent of the size and gives
 * round ends.
 */
@Composable
private fun LoginPill(p: Palette1315, session: AuthSession1315, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .border(1.dp, p.goldBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .testTag("login_pill"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (session.isSignedIn) {
            // The signed-in pill shows the account sigil at 20 dp next to its hex id.
            SigilMark(p, session.sigilSeed, 20)
            Text("#${session.sigilHex}", style = MonoTnumStyle, color = p.gold)
        } else {
            Text("SIGN IN", style = MonoTnumStyle, color = p.gold)
        }
    }
}

/** The 40-grid account sigil: the hexagon outline and the inner lattice of [seed]. */
@Composable
private fun SigilMark(p: Palette1315, seed: String, sizeDp: Int) {
    // The outline path is parsed once per SigilMark; the inner path is parsed again only when the
    // seed changes.
    val outline = remember { PathParser().parsePathString(AccountSigil1315.SIGIL_OUTLINE).toPath() }
    val inner = remember(seed) { PathParser().parsePathString(AccountSigil1315.sigilPath(seed)).toPath() }
    Canvas(Modifier.size(sizeDp.dp)) {
        // Both paths live on a 40-unit grid and are scaled so the grid fills the smaller side. For
        // example, a 48 dp mark at density 2 is 96 px, giving a factor of 2.4. Stroke widths are
        // in grid units and scale with it.
        scale(size.minDimension / 40f, pivot = Offset.Zero) {
            // The fill is drawn first so that the outline stroke and the inner lattice sit on top
            // of it.
            drawPath(outline, p.goldFill)
            drawPath(outline, p.gold, style = Stroke(width = 1.5f))
            drawPath(inner, p.gold, style = Stroke(width = 1.2f))
        }
    }
}

/**
 * The capture tab: live camera preview with telemetry, object fields, photo orbit or video
 * capture, optional measuring and placement, and the upload button.
 */
@Composable
private fun CaptureArea(
    p: Palette1315,
    units: UnitSystem,
    depthEngine: PixelMetricDepthEngine,
    cameraController: DigitizerCameraController,
    relayClient: DualPathRelayClient,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    session: CaptureSession1315,
    uxState: MutableState<UxState1315>,
    lastRelayResult: MutableState<RelaySubmissionResult?>,
    offlineQueuedCount: MutableIntState,
    // The screen's scope, so that an upload outlives a switch of tab.
    scope: CoroutineScope,
) {
    // Collected as state, so every telemetry or camera-state update recomposes this area.
    val telemetry by depthEngine.telemetry.collectAsState()
    val camState by cameraController.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Without permissions, no preview view is created, so camera use cases are never bound from
    // here.
    if (!permissionsGranted) {
        Card(p) {
            Label("Camera, microphone and location are needed to capture.", p.ink)
            GoldButton(p, "GRANT PERMISSIONS", onRequestPermissions)
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .background(Color.Black, RoundedCornerShape(8.dp)),
        ) {
            // The factory runs once for each new AndroidView. Coming back to this tab creates a
            // new PreviewView and binds the use cases to it again.
            AndroidView(
                factory = { ctx -> PreviewView(ctx).also { cameraController.bindCameraUseCases(lifecycleOwner, it) } },
                modifier = Modifier.fillMaxSize(),
            )
            // Above the preview, so that Measure Size's taps reach the tape measure.
            Box(
                Modifier.fillMaxSize().testTag("viewfinder").pointerInput(session.measureOpen) {
                    // pointerInput is keyed on measureOpen, so toggling the card restarts this
                    // block; while the card is closed no detector is installed.
                    if (session.measureOpen) {
                        // Taps are normalized to 0..1. For example, a tap at (540, 180) on a 1080
                        // by 360 px box is sent as (0.5, 0.5).
                        detectTapGestures { offset ->
                            depthEngine.onScreenTapeMeasureTap(offset.x / size.width, offset.y / size.height)
                        }
                    }
                },
            )
            // A bottom overlay on a scrim shows azimuth, pitch, ring, sector, distance and the
            // frame-quality verdict.
            Column(Modifier.fillMaxWidth().background(p.scrimBottom).padding(8.dp).align(Alignment.BottomStart)) {
                // Locale.US keeps the decimal separator a dot whatever the device locale is; the
                // other formatted lines below do the same.
                Mono(
                    "AZ %.1f° · PITCH %.1f° · %s · SECTOR %d/12".format(
                        Locale.US, telemetry.azimuthDeg, telemetry.pitchDeg,
                        telemetry.currentOrbitRing.friendlyGuideLabel, telemetry.currentSector12,
                    ),
                    p.ink,
                )
                Mono("Distance ${UnitFormatter1315.formatDistance(telemetry.subjectDistanceMeters, units)}", p.ink)
                // The quality message turns gold only when every check passed, and otherwise uses
                // the warning colour.
                Mono(telemetry.frameQuality.diagnosticMessage, if (telemetry.frameQuality.passedAll) p.gold else p.warn)
            }
        }
    }
    // The camera status is shown even when permissions are missing.
    Label(camState.lastStatusBanner, p.ink)
    camState.statusDetail?.let { Label(it, p.warn) }

    Card(p) {
        SectionTitle(p, "OBJECT")
        OutlinedTextField(
            value = session.objectName, onValueChange = { session.objectName = it },
            label = DigitizerScreenFieldLabels.objectNameLabel, colors = fieldColors(p), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = session.description, onValueChange = { session.description = it },
            label = DigitizerScreenFieldLabels.descriptionLabel, colors = fieldColors(p), modifier = Modifier.fillMaxWidth(),
        )
        // A category chip also tells the depth engine, so the telemetry and the upload follow the
        // chosen category.
        ChipRow {
            SubjectCategory.entries.forEach { category ->
                Chip(p, category.displayName, session.category == category) {
                    session.category = category
                    depthEngine.setCategory(category)
                }
            }
        }
        Label(session.category.subtitle, p.muted)
    }

    Card(p) {
        SectionTitle(p, "CAPTURE MODE", "capture_mode")
        ChipRow {
            CaptureMode.entries.forEach { mode ->
                Chip(p, mode.title, session.captureMode == mode) { session.captureMode = mode }
            }
        }
        Label(session.captureMode.subtitle, p.muted)
        // The photo orbit gets shot controls, and every other capture mode gets the hold-to-record
        // video control.
        if (session.captureMode == CaptureMode.PHOTO_ORBIT) {
            // The message string is ignored; a successful shot sets the badge to USED and a failed
            // one sets it to FAILED.
            val onShot: (Boolean, String) -> Unit = { ok, _ -> uxState.value = if (ok) UxState1315.USED else UxState1315.FAILED }
            ChipRow {
                // The slug and job id are read at the moment of the tap, so renaming the object
                // changes the names of later shots only.
                GoldButton(p, "TAKE PHOTO") { cameraController.captureOrbitShot(session.slug, session.jobId, onResult = onShot) }
                // The face close-up button exists only for the AVATAR category.
                if (session.category == SubjectCategory.AVATAR) {
                    GoldButton(p, "FACE CLOSE-UP") {
                        cameraController.captureOrbitShot(session.slug, session.jobId, isFacialCloseup = true, onResult = onShot)
                    }
                }
                // RESET clears the controller's shots, starts a new job id and sets the badge back
                // to NO_DATA; the name, description and other fields are kept.
                OutlinedButton(onClick = {
                    cameraController.resetSession()
                    session.jobId = newJobId()
                    uxState.value = UxState1315.NO_DATA
                }) { Text("RESET", color = p.ink) }
            }
            // For example: Low Angle (Looking Up) 4 · Eye Level (Front / Side) 12 · High Angle
            // (Looking Down) 3 · 19 photo(s).
            Mono(
                OrbitRing.entries.joinToString(" · ") { "${it.friendlyGuideLabel} ${camState.countForRing(it)}" } +
                    " · ${camState.totalCapturedPhotoCount} photo(s)",
                p.muted,
            )
            // One row per captured photo: thumbnail, number, angle, sharpness and a delete action.
            camState.capturedPhotos.forEach { photo ->
                Row(
                    modifier = Modifier.fillMaxWidth().border(1.dp, p.hair, RoundedCornerShape(6.dp)).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A placeholder frame (the camera's standby path) decodes to nothing and leaves the plain tile.
                    val thumbnail = remember(photo.file) {
                        // inSampleSize 8 decodes at one eighth of each side, for example 4000 by
                        // 3000 to 500 by 375. runCatching turns a decode failure into no
                        // thumbnail, and remember keeps the bitmap for each file.
                        runCatching { BitmapFactory.decodeFile(photo.file.path, BitmapFactory.Options().apply { inSampleSize = 8 }) }
                            .getOrNull()?.asImageBitmap()
                    }
                    Box(Modifier.size(44.dp).background(p.ring, RoundedCornerShape(4.dp))) {
                        thumbnail?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize()) }
                    }
                    // Sharpness is shown with one decimal place.
                    Mono("#${photo.number} · ${photo.angleLabel} · sharpness %.1f".format(Locale.US, photo.sharpnessScore), p.ink, Modifier.weight(1f))
                    // Deletion goes through the controller; the row disappears when the
                    // controller's state drops the photo.
                    Text(
                        "DELETE", color = p.warn, style = MonoTnumStyle,
                        modifier = Modifier.clickable { cameraController.deleteCapturedPhoto(photo) }.padding(4.dp),
                    )
                }
            }
        } else {
            // Local to this branch, so switching to the photo orbit mode and back starts it at
            // false again.
            val isHolding = remember { mutableStateOf(false) }
            // Restarts on each change of the flag. A change to true starts recording and sets
            // USED; a change to false stops recording, but only if the controller reports one
            // running, so the first composition with false does nothing.
            LaunchedEffect(isHolding.value) {
                if (isHolding.value) {
                    cameraController.startWalkaroundVideo(session.slug, session.jobId)
                    uxState.value = UxState1315.USED
                } else if (cameraController.state.value.isRecordingVideo) {
                    cameraController.stopWalkaroundVideo(session.slug, session.jobId)
                }
            }
            // The gesture detector is installed once with key Unit; it changes only the isHolding
            // state, and the effect above reacts to that.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isHolding.value) p.warn else p.gold, RoundedCornerShape(8.dp))
                    .pointerInput(Unit) { detectTapGestures(onPress = { holdButtonGesture(isHolding) }) }
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (isHolding.value) "RECORDING · RELEASE TO STOP" else "HOLD TO RECORD", color = p.onGold, style = MonoTnumStyle)
            }
            // The counter turns to the warning colour while the controller reports that a video is
            // being recorded.
            Mono("REC %ds".format(Locale.US, camState.recordingSeconds), if (camState.isRecordingVideo) p.warn else p.muted)
            camState.recordedVideoFile?.let { Mono("Video ${it.name}", p.muted) }
        }
        // The consent box appears only for AVATAR, but its value stays in the session and goes
        // into every upload request.
        if (session.category == SubjectCategory.AVATAR) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = session.biometricConsent, onCheckedChange = { session.biometricConsent = it },
                    colors = CheckboxDefaults.colors(checkedColor = p.gold, uncheckedColor = p.muted, checkmarkColor = p.onGold),
                )
                Label("I consent to the biometric scan of this person", p.ink)
            }
        }
    }

    Card(p) {
        // Toggling this header also switches the viewfinder's tap detection on or off.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { session.measureOpen = !session.measureOpen },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                (if (session.measureOpen) "▾ " else "▸ ") + "MEASURE SIZE (OPTIONAL)",
                color = p.gold, style = MonoTnumStyle, modifier = Modifier.weight(1f),
            )
        }
        if (session.measureOpen) {
            SectionTitle(p, "CALIBRATION", "tof_arcore_fusion")
            Label("Tap two points on the viewfinder to measure between them.", p.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows a dash until the engine has a tape measurement.
                Mono(
                    "Tape " + (telemetry.tapeMeasureMeters?.let { UnitFormatter1315.formatTapeMeasure(it, units) } ?: "—"),
                    p.ink, Modifier.weight(1f),
                )
                OutlinedButton(onClick = { depthEngine.clearTapeMeasure() }) { Text("CLEAR", color = p.ink) }
            }
            // The text is kept exactly as typed, and the engine gets it trimmed and parsed. For
            // example, " 0.45 " sends 0.45, while text that does not parse sends null.
            OutlinedTextField(
                value = session.knownSize,
                onValueChange = {
                    session.knownSize = it
                    depthEngine.setReferenceDimensionMeters(it.trim().toDoubleOrNull())
                },
                label = DigitizerScreenFieldLabels.knownObjectSizeLabel, colors = fieldColors(p),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shows the calibration source and its confidence to two decimals.
            Mono(
                "Source ${telemetry.metricCalibration.metricSource} · confidence %.2f".format(
                    Locale.US, telemetry.metricCalibration.calibrationConfidence,
                ),
                p.ink,
            )
            Mono("Box ${telemetry.estimatedBoundingBox.formatCompact(units)}", p.ink)
        }
    }

    Card(p) {
        SectionTitle(p, "PLACEMENT (OPTIONAL VIMOR EXPORT)", "swiss_lv95")
        ChipRow {
            // A preset chip also applies the preset to the depth engine, and the ViMor coordinates
            // below use that preset.
            MorgartenPreset.entries.forEach { preset ->
                Chip(p, preset.label, session.preset == preset) {
                    session.preset = preset
                    depthEngine.applyMorgartenPreset(preset)
                }
            }
        }
        // LIVE only with a hardware GPS fix, and FIXTURE otherwise, in muted colour.
        val freshness = if (telemetry.hasHardwareGpsFix) FreshnessWord1315.LIVE else FreshnessWord1315.FIXTURE
        Mono("GPS ${freshness.word}", if (telemetry.hasHardwareGpsFix) p.gold else p.muted)
        Mono("LV95 ${telemetry.swissLv95.formatCompact(units)}", p.ink)
        Mono("WGS84 %.6f, %.6f".format(Locale.US, telemetry.gpsWgs84.lat, telemetry.gpsWgs84.lon), p.ink)
        // Recomputed from the current telemetry and preset on every recomposition, in the same way
        // as the upload.
        Mono("ViMor ${vimorLocalOf(telemetry, session).formatCompact(units)}", p.ink)
        OutlinedTextField(
            value = session.placementPrompt, onValueChange = { session.placementPrompt = it },
            label = DigitizerScreenFieldLabels.placementPromptLabel, colors = fieldColors(p), modifier = Modifier.fillMaxWidth(),
        )
    }

    Card(p) {
        SectionTitle(p, "UPLOAD TO RELAY")
        // Builds the request from the session and telemetry values at the moment of the tap; later
        // telemetry changes do not alter it.
        GoldButton(p, "UPLOAD") {
            val request = ScanJobRequest(
                jobId = session.jobId,
                slug = session.slug,
                category = session.category,
                captureMode = session.captureMode,
                createdAtIso = Instant.now().toString(),
                biometricConsentGranted = session.biometricConsent,
                dimensionsMeters = telemetry.estimatedBoundingBox,
                metricCalibration = telemetry.metricCalibration,
                placement = PlacementPayload(
                    preset = session.preset,
                    gpsWgs84 = telemetry.gpsWgs84,
                    swissLv95 = telemetry.swissLv95,
                    vimorLocal = vimorLocalOf(telemetry, session),
                    naturalLanguagePrompt = session.placementPrompt,
                ),
                imuDepthTrace = depthEngine.buildImuDepthTraceLog(session.jobId, session.slug, session.captureMode),
                objectTitle = session.objectName,
                objectDescription = session.description,
                capturedPhotoCount = camState.totalCapturedPhotoCount,
            )
            // Kept so the library can list the job once its result comes back as successful.
            session.lastRequest = request
            // Set to LOADING before launching; submitScanJob gets the same state to report the
            // outcome.
            uxState.value = UxState1315.LOADING
            // Runs in the screen scope passed in, so the submission keeps going if the user leaves
            // this tab.
            scope.launch { submitScanJob(relayClient, request, lastRelayResult, offlineQueuedCount, uxState) }
        }
        // The last result message is gold on success and warning-coloured on failure, with the
        // route it took.
        lastRelayResult.value?.let { result ->
            Label(result.message, if (result.ok) p.gold else p.warn)
            Mono("Route ${result.route.label}", p.muted)
        }
        // Shows the queue count against the client's maximum.
        Mono("Offline queue ${offlineQueuedCount.intValue}/${DualPathRelayClient.MAX_OFFLINE_QUEUED_JOBS}", p.muted)
    }
}

/**
 * Converts the LV95 fix to ViMor local coordinates using the selected preset's default heading and
 * district; both the display and the upload call this, so they match.
 */
private fun vimorLocalOf(telemetry: LiveSensorTelemetryState, session: CaptureSession1315) =
    SwissLv95Converter.lv95ToVimorLocal(telemetry.swissLv95, session.preset.defaultHeadingDeg, session.preset.district)

/**
 * The library tab: a list of the successful and offline-queued jobs, and a drag-to-orbit wireframe
 * preview built from the category and the estimated bounding box.
 */
@Composable
private fun LibraryArea(
    p: Palette1315,
    units: UnitSystem,
    depthEngine: PixelMetricDepthEngine,
    relayClient: DualPathRelayClient,
    session: CaptureSession1315,
    lastRelayResult: MutableState<RelaySubmissionResult?>,
    offlineQueuedCount: Int,
) {
    // Collected so the preview follows the current bounding box estimate.
    val telemetry by depthEngine.telemetry.collectAsState()
    Card(p) {
        SectionTitle(p, "3D OBJECT LIBRARY")
        // The queued jobs are read from the client again only when the queue count or the last
        // result changes; otherwise the remembered list is reused.
        val queued = remember(offlineQueuedCount, lastRelayResult.value) { relayClient.getOfflineQueuedJobs() }
        // The last request is listed only when the last result succeeded and carries the same job
        // id.
        val submitted = session.lastRequest?.takeIf { request ->
            lastRelayResult.value?.let { it.ok && it.jobId == request.jobId } == true
        }
        // The empty note appears only when there is neither a submitted job nor a queued one.
        if (queued.isEmpty() && submitted == null) Label("No scans yet.", p.muted)
        // A submitted job is shown with the relay's job status, or an empty status if there is
        // none.
        submitted?.let { LibraryEntry(p, it, lastRelayResult.value?.jobStatus.orEmpty()) }
        queued.forEach { LibraryEntry(p, it, "queued_offline") }
    }
    Card(p) {
        SectionTitle(p, "3D PREVIEW", "orbit_preview_3d")
        // The level of detail and the view angles reset to these defaults each time the tab is
        // opened.
        var lod by remember { mutableStateOf(PreviewLod.LOD1) }
        var yawDeg by remember { mutableFloatStateOf(35f) }
        var pitchDeg by remember { mutableFloatStateOf(20f) }
        val box = telemetry.estimatedBoundingBox
        // The mesh is rebuilt only when the category, the level of detail or the box changes, not
        // on each drag.
        val geometry = remember(session.category, lod, box) { buildMeshPreviewGeometry(session.category, lod, box) }
        ChipRow {
            PreviewLod.entries.forEach { entry -> Chip(p, entry.label, lod == entry) { lod = entry } }
        }
        Mono("${session.category.libraryLabel} · ${box.formatCompact(units)}", p.ink)
        Mono("${lod.triangleCountFor(session.category)} triangles · ${lod.wireId}", p.ink)
        // The rig and blendshape line is shown only when the geometry reports blendshapes.
        if (geometry.arkitBlendshapeCount > 0) {
            Mono("${geometry.rigJoints.size} rig joints · ${geometry.arkitBlendshapeCount} blendshapes", p.muted)
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .background(p.bg, RoundedCornerShape(8.dp))
                .testTag("orbit_preview")
                .pointerInput(Unit) {
                    // Each pixel of drag turns the view by 0.5 degrees, so a 100 px drag to the
                    // right adds 50 degrees of yaw. Yaw wraps through % and keeps its sign, and
                    // pitch is clamped to plus or minus 89 degrees, with an upward drag raising
                    // it.
                    detectDragGestures { change, drag ->
                        change.consume()
                        yawDeg = (yawDeg + drag.x * 0.5f) % 360f
                        pitchDeg = (pitchDeg - drag.y * 0.5f).coerceIn(-89f, 89f)
                    }
                },
        ) {
            // The largest box dimension sets the scale.
            val extent = max(box.width, max(box.depth, box.height)).toFloat()
            // The scale makes that dimension span 55 percent of the smaller canvas side. For
            // example, a 600 px side and a 1.2 m extent give 275 px per metre.
            val scale = size.minDimension * 0.55f / extent
            // Every vertex and rig joint is projected with the same angles, scale, canvas size and
            // half of the box height.
            val project = { v: Vertex3D ->
                projectVertex(v, yawDeg, pitchDeg, box.height.toFloat() / 2f, scale, size.width, size.height)
            }
            // The points keep the vertex order, so face and edge indices point into this list.
            val points = geometry.vertices.map(project)
            // Faces are filled first, then edges are drawn over them, and the rig joints go on
            // top.
            geometry.faces.forEach { (a, b, c) ->
                val path = Path().apply {
                    moveTo(points[a].screenX, points[a].screenY)
                    lineTo(points[b].screenX, points[b].screenY)
                    lineTo(points[c].screenX, points[c].screenY)
                    close()
                }
                drawPath(path, p.polyFill)
            }
            geometry.edges.forEach { (a, b) ->
                drawLine(p.poly, Offset(points[a].screenX, points[a].screenY),
                    Offset(points[b].screenX, points[b].screenY), strokeWidth = 2f)
            }
            geometry.rigJoints.map(project).forEach {
                drawCircle(p.gold, radius = 5f, center = Offset(it.screenX, it.screenY))
            }
        }
        // Shows the current view angles rounded to whole degrees.
        Mono("Orbit yaw %.0f° · pitch %.0f°".format(Locale.US, yawDeg, pitchDeg), p.muted)
    }
}

/**
 * A library row: the object title, or the slug when the title is blank, then the category and the
 * status.
 */
@Composable
private fun LibraryEntry(p: Palette1315, request: ScanJobRequest, status: String) {
    Column(Modifier.fillMaxWidth().border(1.dp, p.hair, RoundedCornerShape(6.dp)).padding(8.dp)) {
        Label(request.objectTitle.ifBlank { request.slug }, p.ink)
        Mono("${request.category.libraryLabel} · $status", p.muted)
    }
}

/**
 * The settings tab: account, theme and units, capture gate, relay URLs and queue, OTA update,
 * release notes, the name card and the diagnostics log.
 */
@Composable
private fun SettingsArea(
    p: Palette1315,
    context: Context,
    prefs: SharedPreferences,
    relayClient: DualPathRelayClient,
    depthEngine: PixelMetricDepthEngine,
    authSession: AuthSession1315,
    onSignOut: () -> Unit,
    themeChoice: ThemeChoice,
    onTheme: (ThemeChoice) -> Unit,
    units: UnitSystem,
    onUnits: (UnitSystem) -> Unit,
    offlineQueuedCount: Int,
    onClearQueue: () -> Unit,
    otaStatusLine: String,
    onOtaUpdate: () -> Unit,
) {
    val telemetry by depthEngine.telemetry.collectAsState()
    // Collected so new log lines appear as they are appended.
    val logLines by DigitizerDiagnosticsLog.lines.collectAsState()

    Card(p) {
        SectionTitle(p, "ACCOUNT")
        // When signed in, shows the sigil, its gloss card, the short id, the app claim and auth
        // mode, and a sign-out button.
        if (authSession.isSignedIn) {
            SigilMark(p, authSession.sigilSeed, 48)
            GlossCard(p, GlossCopy1315.sigilCard(authSession.sigilSeed, authSession.email))
            Mono("ID ${AccountSigil1315.sigilIdShort(authSession.sigilSeed)}", p.muted)
            // Shows whether the session has the app claim, followed by its auth mode label.
            Mono("App claim ${if (authSession.hasAppClaim) "YES" else "NO"} · ${authSession.authModeLabel}", p.ink)
            OutlinedButton(onClick = onSignOut) { Text("SIGN OUT", color = p.ink) }
        } else {
            Label("Signed out · use the SIGN IN pill to sign in with Google.", p.muted)
        }
    }
    Card(p) {
        SectionTitle(p, "THEME & UNITS")
        ChipRow {
            // Theme and unit chips call the callbacks from DigitizerScreen, which update the state
            // and the prefs together.
            ThemeChoice.entries.forEach { Chip(p, it.label, themeChoice == it) { onTheme(it) } }
        }
        ChipRow {
            UnitSystem.entries.forEach { Chip(p, it.label, units == it) { onUnits(it) } }
        }
    }
    Card(p) {
        // The slider shows the engine's threshold and writes changes to the engine, and the new
        // value comes back through telemetry.
        SectionTitle(p, "CAPTURE GATE", "sharpness_gate")
        Mono("Sharpness threshold %.1f".format(Locale.US, telemetry.sharpnessThreshold), p.ink)
        // The range is 60 to 240; each move of the slider sends the new value to the engine.
        Slider(
            value = telemetry.sharpnessThreshold.toFloat(),
            onValueChange = { depthEngine.setSharpnessThreshold(it.toDouble()) },
            valueRange = 60f..240f,
            colors = SliderDefaults.colors(thumbColor = p.gold, activeTrackColor = p.gold, inactiveTrackColor = p.rail),
            modifier = Modifier.testTag("sharpness_slider"),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("Multi-zone 8×8 ToF fusion", p.ink, Modifier.weight(1f))
            // The switch works the same way: the engine holds the flag, and telemetry reports it
            // back.
            Switch(
                checked = telemetry.multiZoneTofFusionEnabled,
                onCheckedChange = { depthEngine.setMultiZoneTofFusionEnabled(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = p.onGold, checkedTrackColor = p.gold),
            )
        }
        // Shows the fused distance in metres with three decimals.
        Mono("Fused distance %.3f m".format(Locale.US, telemetry.fusedSubCentimeterDistanceMeters), p.muted)
    }
    Card(p) {
        SectionTitle(p, "RELAY")
        // The two fields start from the client's current URLs each time this tab opens.
        var tailscaleUrl by remember { mutableStateOf(relayClient.tailscaleUrl) }
        var cloudRelayUrl by remember { mutableStateOf(relayClient.cloudRelayUrl) }
        // Each keystroke updates both the client and prefs, so even a half-typed URL takes effect
        // for the next submission.
        OutlinedTextField(
            value = tailscaleUrl,
            onValueChange = {
                tailscaleUrl = it
                relayClient.tailscaleUrl = it
                prefs.edit().putString(PREF_TAILSCALE_URL, it).apply()
            },
            label = DigitizerScreenFieldLabels.tailscaleUrlLabel, colors = fieldColors(p),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = cloudRelayUrl,
            onValueChange = {
                cloudRelayUrl = it
                relayClient.cloudRelayUrl = it
                prefs.edit().putString(PREF_CLOUD_RELAY_URL, it).apply()
            },
            label = DigitizerScreenFieldLabels.cloudRelayUrlLabel, colors = fieldColors(p),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the queue count passed in from DigitizerScreen; clearing goes through
            // onClearQueue, which updates that count.
            Mono("Offline queue $offlineQueuedCount/${DualPathRelayClient.MAX_OFFLINE_QUEUED_JOBS}", p.ink, Modifier.weight(1f))
            OutlinedButton(onClick = onClearQueue) { Text("CLEAR QUEUE", color = p.ink) }
        }
    }
    Card(p) {
        SectionTitle(p, "OTA UPDATE")
        // Shows the status line written by the startup check and the self-update.
        Label(otaStatusLine, p.ink)
        GoldButton(p, "CHECK & INSTALL UPDATE", onOtaUpdate)
    }
    Card(p) {
        SectionTitle(p, "RELEASE NOTES")
        // Release notes come from the built-in catalog, one block per release.
        ReleaseNotesCatalog1315.defaultReleases.forEach { release ->
            Mono("BUILD ${release.build} · v${release.version} · ${release.date} · ${release.tag}", p.gold)
            Label(release.title, p.ink)
            release.items.forEach { Label("· ${it.text}", p.muted) }
        }
    }
    // Shows the name gloss card.
    Card(p) { GlossCard(p, GlossCopy1315.nameCard) }
    Card(p) {
        SectionTitle(p, "DIAGNOSTICS LOG")
        ChipRow {
            OutlinedButton(onClick = { DigitizerDiagnosticsLog.clear() }) { Text("CLEAR", color = p.ink) }
            // Export shares the whole log as plain text through a chooser; runCatching ignores a
            // failure to start it.
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, DigitizerDiagnosticsLog.exportAsText())
                runCatching { context.startActivity(Intent.createChooser(send, "Export digitizer.log")) }
            }) { Text("EXPORT", color = p.ink) }
        }
        // The empty note appears only when there are no lines.
        if (logLines.isEmpty()) Label("Log is empty.", p.muted)
        logLines.forEach { Mono(it, p.muted) }
    }
}

/**
 * Shows a gloss card: kicker, word, pronunciation, gloss, then body.
 */
@Composable
private fun GlossCard(p: Palette1315, card: GlossCardContent1315) {
    Mono(card.kicker, p.gold)
    Text(card.word, color = p.ink, fontFamily = IbmPlexSansFamily, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
    Mono(card.pronunciation, p.muted)
    Label(card.gloss, p.ink)
    Label(card.body, p.muted)
}

/**
 * The shared card frame used by all sections, a padded column with rounded corners and a border.
 */
@Composable
private fun Card(p: Palette1315, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.card, RoundedCornerShape(10.dp))
            .border(1.dp, p.hair, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A section heading; with [tipId] an "i" beside it opens that entry of [InfoTipCopy1315.tips]. */
@Composable
private fun SectionTitle(p: Palette1315, title: String, tipId: String? = null) {
    // Each title keeps its own open state, which resets when the area leaves composition.
    var tipOpen by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = p.gold, style = MonoTnumStyle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (tipId != null) {
            Text(
                "i", color = p.gold, style = MonoTnumStyle,
                modifier = Modifier
                    .border(1.dp, p.goldBorder, RoundedCornerShape(50))
                    .clickable { tipOpen = !tipOpen }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .testTag("tip_$tipId"),
            )
        }
    }
    // tip is a pair whose first part is used as the heading and second part as the text.
    val tip = tipId?.let { InfoTipCopy1315.tips[it] }
    if (tipOpen && tip != null) {
        Column(Modifier.fillMaxWidth().background(p.goldFill, RoundedCornerShape(6.dp)).padding(8.dp)) {
            Mono(tip.first, p.gold)
            Label(tip.second, p.ink)
        }
    }
}

/** Text fields in the palette's colours, readable on either page. */
@Composable
private fun fieldColors(p: Palette1315) = OutlinedTextFieldDefaults.colors(
    focusedTextColor = p.ink, unfocusedTextColor = p.ink, cursorColor = p.gold,
    focusedBorderColor = p.gold, unfocusedBorderColor = p.rail, focusedLabelColor = p.gold, unfocusedLabelColor = p.muted,
)

/** A row of chips or buttons that wraps on a narrow screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // FlowRow wraps its children onto more lines when they do not fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

@Composable
private fun Chip(p: Palette1315, label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the gold container, with onGold text on it.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontFamily = IbmPlexSansFamily, fontSize = 12.sp, color = if (selected) p.onGold else p.ink) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = p.gold),
    )
}

@Composable
private fun GoldButton(p: Palette1315, label: String, onClick: () -> Unit) {
    // The gold button used for the main actions.
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = p.gold, contentColor = p.onGold)) {
        Text(label, fontFamily = IbmPlexSansFamily, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Label(text: String, color: Color, modifier: Modifier = Modifier) {
    // Body text in the sans font at 13 sp.
    Text(text, color = color, fontFamily = IbmPlexSansFamily, fontSize = 13.sp, modifier = modifier)
}

@Composable
private fun Mono(text: String, color: Color, modifier: Modifier = Modifier) {
    // Monospaced readouts in MonoTnumStyle.
    Text(text, color = color, style = MonoTnumStyle, modifier = modifier)
}
