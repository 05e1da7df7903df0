package com.zenmerex.app.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow

/** Флаг запроса на добавление аккаунта, хранимый вне композиции. */
object SubscriptionsAdd {
    /**
     * Held outside composition, so a request persists until SubscriptionsPageDisposable clears it.
     */
    val asked = MutableStateFlow(false)
}
