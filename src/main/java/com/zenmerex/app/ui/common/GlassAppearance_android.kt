package com.zenmerex.app.ui.common

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Подменяет ночной режим конфигурации для [content], чтобы он совпадал с [dark].
 * Если режим уже совпадает, содержимое показывается как есть.
 */
@Composable
fun GlassAppearance(dark: Boolean, content: @Composable () -> Unit) {
    val base = LocalConfiguration.current
    val wanted = if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
    // Parsed as (uiMode and mask) == wanted; when it matches, no replacement configuration is
    // provided.
    if (base.uiMode and Configuration.UI_MODE_NIGHT_MASK == wanted) {
        content()
        return
    }
    val localized = remember(base, wanted) {
        Configuration(base).apply {
            // Only the night bits are replaced; the UI mode type bits stay as in base.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or wanted
        }
    }
    CompositionLocalProvider(LocalConfiguration provides localized, content)
}
