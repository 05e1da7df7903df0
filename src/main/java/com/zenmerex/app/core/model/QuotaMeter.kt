package com.zenmerex.app.core.model

/** Quota read model for a usage window. */
data class QuotaMeter(
    val id: String,
    val label: String,
    val usedPct: Double?,
    val resetAt: Long?,
    val status: String?,
    val model: String? = null,
    val share: Share? = null,
) {
    data class Share(val of: String, val usedPct: Double?, val allowancePct: Double?)

    // Derived from `id`; model-scoped windows are prefixed with their window kind,
    // unknown ids fall back to the label.
    val title: String get() {
        val key = id.lowercase()
        /**
         * A model-scoped meter gets the window kind prefix, or just the model when the kind is
         * unknown.
         */
        model?.let { scoped ->
            return windowKind(key, label)?.let { "$it · $scoped" } ?: scoped
        }
        return when (key) {
            "five_hour", "session", "primary", "5h" -> "5 часов"
            "seven_day", "secondary", "week", "weekly" -> "Неделя"
            "seven_day_oauth_apps" -> "Неделя · приложения"
            else -> windowTitle(key)
                ?: codexWindow(key, label)
                ?: label
        }
    }
}
