package com.zenmerex.app.platform

import android.os.Build

/**
 * Static description of the host this build runs on: compile-time constants plus
 * runtime capability probes.
 */
object PlatformInfo {
    /** What the host is called in UI text. */
    const val device: String = "телефон"

    /** "On the phone", for UI phrases. */
    const val onDevice: String = "на телефоне"

    /**
     * Fixed to false for this Android build.
     */
    const val isDesktop: Boolean = false

    /** Backdrop blur (RenderEffect.createBlurEffect) is API 31+. */
    val canBlur: Boolean get() = Build.VERSION.SDK_INT >= 31

    /**
     * Needs RuntimeShader (API 33+). Robolectric cannot render
     * RuntimeShader - skip it there.
     */
    val canGlass: Boolean
        get() = Build.VERSION.SDK_INT >= 33 && Build.FINGERPRINT != "robolectric"

    /**
     * Version name from the app's BuildConfig, read reflectively;
     * "dev" when it can't be read.
     */
    val versionName: String get() = version.first

    /** Version code from the app's BuildConfig; 0 when it can't be read. */
    val versionCode: Int get() = version.second

    /** e.g. "Android 14". */
    val system: String get() = "Android ${Build.VERSION.RELEASE}"

    /** The device model. */
    val model: String get() = Build.MODEL

    /**
     * Computed once on first read and then cached. BuildConfig is looked up by name, so there is
     * no compile-time dependency on it. Any failure, such as a missing class, a missing field or a
     * wrong type, gives "dev" and 0 together.
     */
    private val version: Pair<String, Int> by lazy {
        runCatching {
            val cls = Class.forName("com.zenmerex.app.BuildConfig")
            (cls.getField("VERSION_NAME").get(null) as String) to (cls.getField("VERSION_CODE").getInt(null))
        }.getOrDefault("dev" to 0)
    }
}
