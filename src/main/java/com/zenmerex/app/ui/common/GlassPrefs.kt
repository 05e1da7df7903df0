package com.zenmerex.app.ui.common

/**
 * Glass appearance settings. The dials opacity/frost/refraction/bend/highlights/dispersion
 * tune the look; [on] is true whenever [mode] is anything but [GlassMode.Off].
 */
data class GlassPrefs(
    val mode: GlassMode = GlassMode.Off,
    val kind: GlassKind = GlassKind.Regular,
    val opacity: Float = 0.35f,
    val frost: Float = 0.5f,
    val refraction: Float = 24f,
    val bend: Float = 0.75f,
    val highlights: Float = 0.5f,
    val dispersion: Float = 0f,
) {
    /**
     * Derived on every read, so a copy with a different mode never carries a stale flag.
     */
    val on get() = mode != GlassMode.Off
}
