package com.zenmerex.app.core.assistants

/** Ключи мест, где показывается помощник. */
object PresencePlaces {
    const val APP = "app"
    const val OVERLAY = "overlay"

    /**
     * A null key becomes "-", so account "a" gives "floating.a.-".
     */
    fun floating(account: String, key: String?) = "floating.$account.${key ?: "-"}"
}
