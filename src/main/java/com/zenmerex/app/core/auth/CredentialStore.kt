package com.zenmerex.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zenmerex.app.core.crypto.B64

// Saved accounts, encrypted at rest in EncryptedSharedPreferences ("zenmerex_credentials").
// One key holds the whole set — the list, the active id and each account's credentials,
// machine keys included.
class CredentialStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "zenmerex_credentials",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The single-account store older builds wrote flat keys into; folded into the list on load. */
    private fun legacy(): Credentials? {
        // All three flat keys must be present, otherwise there is no legacy account.
        val serverUrl = prefs.getString("serverUrl", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val machineKey = prefs.getString("machineKey", null) ?: return null
        // Legacy accounts default to method "secret", while fromJson defaults to "app".
        return Credentials(serverUrl, token, B64.dec(machineKey), prefs.getString("method", "secret") ?: "secret")
    }

    /**
     * The saved accounts and the id of the active account. Empty for a fresh install.
     * A single legacy account is migrated in.
     */
    fun loadAccounts(): Pair<List<SavedAccount>, String?> {
        val json = prefs.getString(KEY_ACCOUNTS, null)
        // Unparsable JSON yields an empty list and does not fall back to the legacy keys.
        if (json != null) return runCatching { Accounts.fromJson(json) }.getOrDefault(emptyList<SavedAccount>() to null)

        val migrated = legacy() ?: return emptyList<SavedAccount>() to null
        val (accounts, active) = Accounts.upsert(emptyList(), migrated)
        // Saving removes the flat keys, so this migration runs only once.
        saveAccounts(accounts, active.id)
        return accounts to active.id
    }

    /** Persists the whole set in one write. */
    fun saveAccounts(list: List<SavedAccount>, activeId: String?) {
        // Written synchronously with commit().
        prefs.edit()
            .putString(KEY_ACCOUNTS, Accounts.toJson(list, activeId))
            .remove("serverUrl").remove("token").remove("machineKey").remove("method") // single-account leftovers
            .commit()
    }

    fun clear() {
        // This also removes the legacy flat keys. Unlike saveAccounts, it uses apply(), which
        // writes asynchronously.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCOUNTS = "accounts"
    }
}
