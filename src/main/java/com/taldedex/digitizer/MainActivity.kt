/*
 * Hosts the scanner's Compose screen and wires it to a depth engine, a camera controller built on
 * that engine, and a relay client with an offline queue folder, all created in onCreate before the
 * UI is set. Camera permission and any OAuth code from an auth deep link are kept in Compose
 * state, so writing either recomposes DigitizerScreen. Location fixes from the GPS and network
 * providers are passed to the depth engine as position, altitude and heading. IMU sensors and
 * location listening run only between onResume and onPause, and the camera controller is shut down
 * in onDestroy.
 */
package com.taldedex.digitizer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.taldedex.digitizer.camera.DigitizerCameraController
import com.taldedex.digitizer.model.DigitizerDiagnosticsLog
import com.taldedex.digitizer.model.SwissLv95Converter
import com.taldedex.digitizer.network.DualPathRelayClient
import com.taldedex.digitizer.sensor.PixelMetricDepthEngine
import com.taldedex.digitizer.ui.DigitizerScreen
import java.io.File

/**
 * The activity is itself the LocationListener, so the same instance is given to
 * requestLocationUpdates and later to removeUpdates.
 */
class MainActivity : ComponentActivity(), LocationListener {
    /**
     * These three lateinit fields are assigned in onCreate, which runs before the onResume,
     * onPause and onDestroy code that reads them.
     */
    private lateinit var cameraController: DigitizerCameraController
    private lateinit var depthEngine: PixelMetricDepthEngine
    private lateinit var relayClient: DualPathRelayClient
    private var permissionsGrantedState by mutableStateOf(false)
    /**
     * Holds the code from the latest auth deep link until the screen calls
     * onOAuthCallbackConsumed, which resets it to null.
     */
    private var oauthCallbackCodeState by mutableStateOf<String?>(null)
    /**
     * Stays null if the system service is missing or not a LocationManager; the start and stop
     * helpers then do nothing.
     */
    private var locationManager: LocationManager? = null

    /**
     * All four are requested in one prompt, but only CAMERA decides permissionsGrantedState.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionsGrantedState = grants[Manifest.permission.CAMERA] == true || hasCameraPermission()
        // Either fine or coarse location is enough; if both are denied, the screen still works
        // without GPS data.
        if (hasLocationPermission()) {
            startLocationUpdates()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs first so the log file under filesDir exists before the engine, camera or relay is
        // built.
        DigitizerDiagnosticsLog.initLogFile(filesDir)

        // Initialize depth engine and camera controller
        depthEngine = PixelMetricDepthEngine(applicationContext)
        cameraController = DigitizerCameraController(applicationContext, depthEngine)

        // Relay client with tailnet and public endpoints and an offline queue directory
        val offlineQueueDir = File(filesDir, "offline_queue")
        relayClient = DualPathRelayClient(
            tailscaleUrl = BuildConfig.TAILSCALE_PC_URL,
            cloudRelayUrl = "https://scan.example/api/jobs",
            bearerToken = "YOUR_PAIRING_TOKEN",
            localQueueDir = offlineQueueDir
        )

        // Location manager for GPS telemetry
        locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        // Handles an auth deep link that arrives in the intent that started the activity.
        handleOAuthCallbackIntent(intent)

        permissionsGrantedState = hasCameraPermission()
        // If camera access is missing, location updates start from the permission callback rather
        // than here.
        if (!permissionsGrantedState) {
            permissionLauncher.launch(requiredPermissions)
        } else if (hasLocationPermission()) {
            startLocationUpdates()
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    DigitizerScreen(
                        depthEngine = depthEngine,
                        cameraController = cameraController,
                        relayClient = relayClient,
                        permissionsGranted = permissionsGrantedState,
                        onRequestPermissions = { permissionLauncher.launch(requiredPermissions) },
                        oauthCallbackCode = oauthCallbackCodeState,
                        onOAuthCallbackConsumed = { oauthCallbackCodeState = null }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this deep link instead of the launch
        // intent.
        setIntent(intent)
        handleOAuthCallbackIntent(intent)
    }

    private fun handleOAuthCallbackIntent(intent: Intent?) {
        val data = intent?.data
        if (data != null) {
            if (data.scheme == "letzidigitizer" && data.host == "auth") {
                val code = data.getQueryParameter("code")
                if (!code.isNullOrBlank()) {
                    oauthCallbackCodeState = code
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with stopImuSensors in onPause, so sensors are active only while the activity is
        // in the foreground.
        depthEngine.startImuSensors()
        if (hasLocationPermission()) {
            startLocationUpdates()
        }
    }

    override fun onPause() {
        depthEngine.stopImuSensors()
        stopLocationUpdates()
        super.onPause()
    }

    override fun onDestroy() {
        cameraController.shutdown()
        super.onDestroy()
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun startLocationUpdates() {
        val lm = locationManager ?: return
        try {
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            for (provider in providers) {
                if (lm.isProviderEnabled(provider)) {
                    // Asks for an update at most every 2000 ms or 0.5 m on each enabled provider;
                    // calling this again with the same listener, as onResume does, replaces the
                    // earlier request.
                    lm.requestLocationUpdates(provider, 2000L, 0.5f, this)
                    // The cached fix is sent at once, so the engine has a position before the
                    // first live update.
                    val lastLoc = lm.getLastKnownLocation(provider)
                    if (lastLoc != null) {
                        onLocationChanged(lastLoc)
                    }
                }
            }
        } catch (e: Throwable) {
            // Location updates are best effort; failures are ignored
        }
    }

    private fun stopLocationUpdates() {
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Throwable) {
            // Ignore
        }
    }

    // Forwards GPS fixes to the depth engine
    override fun onLocationChanged(location: Location) {
        // With no altitude in the fix, the ViMor origin height from SwissLv95Converter is used so
        // the engine always gets a number.
        val altitudeM = if (location.hasAltitude()) location.altitude else SwissLv95Converter.VIMOR_ORIGIN_H // fallback: the ViMor origin's height
        // A fix without a bearing reuses the engine's current azimuth, so the stored heading is
        // passed back unchanged rather than set to zero.
        val bearingDeg = if (location.hasBearing()) {
            location.bearing.toDouble()
        } else {
            depthEngine.telemetry.value.azimuthDeg
        }
        depthEngine.onGpsLocationUpdate(
            latDeg = location.latitude,
            lonDeg = location.longitude,
            altMeters = altitudeM,
            headingDeg = bearingDeg
        )
    }
}
