package com.zenmerex.app.ui.common

/** Glass prefs of their own for some zones; the other zones follow the global prefs. */
data class GlassZones(val own: Map<GlassZone, GlassPrefs> = emptyMap()) {
    /** The prefs in effect in [zone] when the global prefs are [glass]. */
    fun of(glass: GlassPrefs, zone: GlassZone?): GlassPrefs = own[zone] ?: glass
}
