package com.zenmerex.app.core.push

/** The notification envelope built from a device's push token. */
object PushToken {
    /**
     * The push-token envelope (`apns:{env}:{bundle}:{hex}`) from the raw APNs device token in hex.
     * `null` when the environment, bundle id or token doesn't have the expected shape.
     */
    fun apns(apsEnvironment: String?, bundleId: String?, deviceTokenHex: String): String? {
        val env = when (apsEnvironment) {
            "development" -> "sandbox"
            "production" -> "production"
            else -> return null
        }
        if (bundleId.isNullOrBlank() || bundleId.contains(':')) return null
        val hex = deviceTokenHex.lowercase()
        if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return "apns:$env:$bundleId:$hex"
    }
}
