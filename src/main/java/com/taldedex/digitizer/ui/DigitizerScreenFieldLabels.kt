/*
 * Holds fixed label composables as properties of type @Composable () -> Unit, so callers can pass
 * them to any parameter of that type. Each one renders a single Text: the form labels use 13 or 12
 * sp with a font family, and the two URL labels use 11 sp with a shared style.
 */
package com.taldedex.digitizer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared label composables used by the DigitizerScreen input fields.
object DigitizerScreenFieldLabels {
    /**
     * The meter examples are display text only; nothing here parses the value or checks its units.
     */
    internal val knownObjectSizeLabel: @Composable () -> Unit = {
        Text(
            text = "Known Object Size in meters (optional, e.g. 0.45 or 1.20)",
            fontSize = 13.sp,
            fontFamily = IbmPlexSansFamily
        )
    }

    internal val objectNameLabel: @Composable () -> Unit = {
        Text(
            text = "Object Name (e.g. Ceramic Mug, Classic Chair, Garden Statue)",
            fontSize = 13.sp,
            fontFamily = IbmPlexSansFamily
        )
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text(
            text = "Description / Notes (Optional)",
            fontSize = 13.sp,
            fontFamily = IbmPlexSansFamily
        )
    }

    /**
     * The 280-character limit is only stated in the text; this label does not enforce it.
     */
    internal val placementPromptLabel: @Composable () -> Unit = {
        Text(
            text = "ViMor World Placement Prompt (optional, <= 280 chars)",
            fontSize = 12.sp,
            fontFamily = IbmPlexSansFamily
        )
    }

    /**
     * The URL labels use a style object rather than a font family, which sets them apart from the
     * form labels; the probe time is part of the text only.
     */
    internal val tailscaleUrlLabel: @Composable () -> Unit = {
        Text(
            text = "devbox Tailscale Direct URL (1500ms probe)",
            fontSize = 11.sp,
            style = MonoTnumStyle
        )
    }

    internal val cloudRelayUrlLabel: @Composable () -> Unit = {
        Text(
            text = "Cloud Relay Fallback URL (Cloudflare R2 + scan.example)",
            fontSize = 11.sp,
            style = MonoTnumStyle
        )
    }
}
