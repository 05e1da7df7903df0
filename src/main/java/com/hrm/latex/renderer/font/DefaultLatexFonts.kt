package com.hrm.latex.renderer.font

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.hrm.latex.base.log.HLog
import com.hrm.latex.renderer.model.LatexFontFamilies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Top-level and never cancelled, so one load serves the whole process and outlives any
 * composition.
 */
private val defaultFonts = DefaultFontLoader(
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    load = { loadKatexFonts() },
    onFailure = { HLog.i("LatexFonts", "KaTeX 字体不可用，后续使用系统字体：${it.message}") },
)

/** Resolve the library's KaTeX [LatexFontFamilies] for composables; the loaded fonts arrive asynchronously and supersede the system fallback. */
@Composable
fun rememberDefaultLatexFonts(): LatexFontFamilies {
    // Repeated calls from every composition are no-ops after the first.
    LaunchedEffect(Unit) { defaultFonts.start() }
    // Starts as the system fallback.
    return defaultFonts.families
}
