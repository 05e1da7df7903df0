package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.ServerMove

/**
 * Провайдер распознавания голоса: адрес сервера, ключ и модель.
 */
data class SttConfig(
    val baseUrl: String,
    val apiKey: String?,     // null = ключ не задан
    val model: String?,
) {
    companion object {
        /** Схема и хост (с портом) адреса в нижнем регистре. */
        fun origin(url: String): String =
            ServerMove.current(url.trim()).lowercase().run {
                // Without "://" the scheme part is empty, so the result starts with "://".
                substringBefore("://", "") + "://" +
                    substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
            }

        /**
         * Адрес — заданный, иначе из учётки, иначе [default]. Ключ учётки берётся,
         * только если её origin совпадает с адресом; пустой ключ становится null.
         */
        fun resolve(url: String, key: String, model: String?, fromAccount: SttConfig?, default: String): SttConfig {
            val base = ServerMove.current(url.ifBlank { fromAccount?.baseUrl ?: default })
            // The account key is reused only when the origins match, so it is not sent to another
            // server.
            val own = fromAccount?.takeIf { origin(it.baseUrl) == origin(base) }
            // An explicit key wins. If both sources are blank, the key is null.
            val apiKey = key.ifBlank { own?.apiKey.orEmpty() }.ifBlank { null }
            return SttConfig(base, apiKey, model)
        }
    }
}
