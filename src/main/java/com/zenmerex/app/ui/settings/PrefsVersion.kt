package com.zenmerex.app.ui.settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Prefs version provided to settings subpages; defaults to 0. */
val LocalPrefsVersion: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }
