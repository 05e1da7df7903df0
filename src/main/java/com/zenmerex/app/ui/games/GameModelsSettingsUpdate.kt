package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.sync.HappierClient

/**
 * Clears the saved move models in the account settings. Best-effort: failures are ignored.
 *
 * The current settings are read within the update, not from a snapshot taken before it.
 */
class GameModelsSettingsUpdate(private val client: HappierClient) {
        /**
         * Both model maps are emptied. All other fields of the current settings are carried over
         * by copy.
         */
        suspend operator fun invoke() { try { client.updateAccountSettings { cur ->
            val g = GameSettings.of(cur); GameSettings.with(cur, g.copy(models = emptyMap(), engines = emptyMap()))
        } } catch (_: Throwable) {} }
    }
