package com.zenmerex.app.ui.shell

/**
 * A navigation place: a screen with its key and space, and optionally
 * the selected [chat].
 */
internal data class Place(val screen: Screen, val key: String, val space: Space, val chat: String? = null)
