package com.taldedex.digitizer.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taldedex.digitizer.R

/** IBM Plex Sans, the text face. */
val IbmPlexSansFamily = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

/** JetBrains Mono, the face of readouts. */
private val JetBrainsMonoFamily = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Monospaced readouts with tabular figures, so changing numbers keep their width. */
val MonoTnumStyle = TextStyle(
    fontFamily = JetBrainsMonoFamily,
    fontSize = 12.sp,
    fontFeatureSettings = "tnum",
)
