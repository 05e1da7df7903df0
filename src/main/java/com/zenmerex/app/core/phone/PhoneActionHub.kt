package com.zenmerex.app.core.phone

/**
 * Holds the current [PhoneActionHost], if one is registered.
 */
object PhoneActionHub {
    /**
     * Volatile so a host set on one thread is visible on others.
     */
    @Volatile
    var host: PhoneActionHost? = null
}
