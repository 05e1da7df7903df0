package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** Сбрасывает флаг [SubscriptionsAdd.asked], когда экран подписок уходит из композиции. */
class SubscriptionsPageDisposable : DisposableEffectResult {
    /**
     * Keeps an old request from carrying over into the screen's next composition.
     */
    override fun dispose() {
        SubscriptionsAdd.asked.value = false
    }
}
