package com.zenmerex.app.ui.settings

import com.zenmerex.app.ui.common.phraseTyped

/** Phrase the user must type to enable deletion. */
internal const val DELETE_PHRASE = "да, удалить мой аккаунт навсегда"

/**
 * Matching follows phraseTyped; this only fixes which phrase is required.
 */
internal fun deletePhraseTyped(typed: String): Boolean = phraseTyped(typed, DELETE_PHRASE)
