package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Sets whether achievements are visible in the profile; on failure logs it
 * and stores an error text for display.
 */
suspend fun updateAchievementsVisibility(
    client: HappierClient,
    on: Boolean,
    visibilityError: MutableState<String>,
) {
    // Any throwable from the call is caught here and not rethrown, so the caller always continues.
    runCatching { client.setAchievementsVisible(on) }
        .onFailure { error ->
            AppLog.w("Achievements", "«Видно в профиле» not changed", error)
            // Only a failure writes this, and a later success leaves an earlier message in place.
            visibilityError.value = ErrorText.of(error, "Не получилось — проверьте подключение и попробуйте ещё раз")
        }
}
