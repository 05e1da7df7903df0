package com.zenmerex.app.core.sync

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.getStr

import kotlinx.serialization.json.JsonObject

suspend fun HappierClient.onUpdateAccount(u: JsonObject) {
    if (u["t"].getStr() == "update-account") {
        // The cached profile changes only when withAccountsOf returns non-null.
        ConnectedAccounts.withAccountsOf(_profileRaw.value, u)?.let { _profileRaw.value = it as? JsonObject }
    }
    // Reload settings on every update; failures are ignored.
    runCatching { loadSettings() }
    // Reload the profile when an account update touches its visible fields.
    if (u["t"].getStr() == "update-account") {
        // Only these keys trigger a profile reload; other updated fields do not.
        val changed = u.containsKey("firstName") ||
            u.containsKey("username") ||
            u.containsKey("avatar")
        if (changed) runCatching { loadProfile() }
    }
}
