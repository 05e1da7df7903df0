/*
 * Builds AppPrefs on Android, either around given SharedPreferences or around an encrypted
 * preference file, so that every caller reaches the same settings API.
 */
package com.zenmerex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

fun AppPrefs(prefs: SharedPreferences): AppPrefs =
    AppPrefs(AndroidPrefStore(prefs))

fun AppPrefs(context: Context): AppPrefs {
    // Key names are encrypted with deterministic AES-256-SIV so lookups by name still work. Values
    // use AES-256-GCM under the AES-256-GCM master key.
    val prefs = EncryptedSharedPreferences.create(
        context,
        "zenmerex_prefs",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    return AppPrefs(prefs)
}
