/*
 * Adapts the store's compute to a three-argument suspend function, the shape a combine of profile,
 * settings and a policy map expects.
 */
package com.zenmerex.app.core.accounts

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Сводит профиль и настройки в состояние подключённых аккаунтов. */
internal class AccountsStoreStateCompute internal constructor(private val store: AccountsStore) :
    suspend (JsonElement?, JsonObject?, Map<String, Boolean>) -> ConnectedAccounts.State {
    /**
     * The auths map is ignored, because compute reads the store's current policies itself.
     */
    override suspend fun invoke(
        profile: JsonElement?,
        settings: JsonObject?,
        auths: Map<String, Boolean>,
    ): ConnectedAccounts.State = store.compute(profile, settings)
}
