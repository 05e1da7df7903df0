package com.zenmerex.app.phone

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.UUID

/**
 * Телефон представляется по стабильному [id], созданному один раз и сохранённому,
 * а [name] — человеческое название устройства.
 */
object PhoneDevice {

    private const val KEY_ID = "deviceId"

    fun id(context: Context): String {
        val sp = context.getSharedPreferences("phone-assistant", Context.MODE_PRIVATE)
        // Once stored, the same id is returned on every later call, including after restarts.
        sp.getString(KEY_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY_ID, id).apply()
        return id
    }

    /** Имя из настроек телефона, а если его нет — производитель и модель. */
    fun name(context: Context): String =
        runCatching {
            // Reading can throw or give null or blank; the fallback then capitalizes the
            // manufacturer's first letter with Locale.ROOT, so the result doesn't depend on device
            // language.
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }} ${Build.MODEL}"
}
