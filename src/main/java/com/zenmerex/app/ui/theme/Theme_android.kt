/*
 * Supplies Android-specific theme pieces: bundled monospace and UI font families, a Material You
 * colour scheme where the platform offers one, and a composable effect that keeps the system bars
 * transparent. dynamicScheme and uiFontFamily return null when no dynamic scheme or matching font
 * id exists, so callers must supply their own fallback. SystemBarsEffect reapplies the bar styles
 * whenever the dark flag or the hosting activity changes.
 */
package com.zenmerex.app.ui.theme

import android.graphics.Color
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.zenmerex.shared.R

/** Bundled JetBrains Mono. */
fun monoFontFamily() = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Material You dynamic scheme (Android 12+), else null. */
@Composable
fun dynamicScheme(dark: Boolean): ColorScheme? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The context is read only inside the SDK check, because dynamic schemes need API 31 (S).
        // Older devices get null.
        val ctx = LocalContext.current
        // The dark flag picks between the dark and light schemes built from the device's dynamic
        // colours.
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    } else null

/** Keep system bars transparent + correct icon contrast for the theme. */
@Composable
fun SystemBarsEffect(dark: Boolean) {
    // The as? cast gives null when the context is not a ComponentActivity, and the effect then
    // changes nothing.
    val activity = LocalContext.current as? ComponentActivity
    // Keying on dark means a theme toggle re-runs enableEdgeToEdge, so the icon contrast follows
    // the new theme.
    DisposableEffect(dark, activity) {
        // Both bars stay transparent. SystemBarStyle.dark gives light icons for dark themes, and
        // light(...) gives dark icons with both scrims transparent.
        activity?.enableEdgeToEdge(
            statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // There is no cleanup, so the last applied bar styles remain after the effect leaves
        // composition.
        onDispose {}
    }
}

/** UI font (body + headlines + labels). */
fun uiFontFamily(id: String): FontFamily? = when (id) {
    "fira" -> FontFamily(
        Font(R.font.firasans_regular, FontWeight.Normal),
        Font(R.font.firasans_medium, FontWeight.Medium),
        Font(R.font.firasans_semibold, FontWeight.SemiBold),
        Font(R.font.firasans_bold, FontWeight.Bold),
    )
    "ptsans" -> FontFamily(
        Font(R.font.ptsans_regular, FontWeight.Normal),
        Font(R.font.ptsans_bold, FontWeight.Bold),
    )
    "inter" -> FontFamily(  // явно, не падаем в null
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
    )
    else -> null
}
