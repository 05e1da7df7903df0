package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** best-effort: после выигрыша обновляем свои гранты, ошибки игнорируются. */
internal suspend fun refreshGrants(won: Boolean, client: HappierClient) {
    // Only after a win outside preview; refresh failures are dropped.
    if (won && !client.isPreview) runCatching { client.grants.refreshOwn() }
}
