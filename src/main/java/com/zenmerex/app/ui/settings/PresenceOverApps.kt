package com.zenmerex.app.ui.settings

// Есть ли разрешение показываться поверх других приложений и действие, запрашивающее его.
class PresenceOverApps(
    val allowed: Boolean,
    val ask: () -> Unit,
)
