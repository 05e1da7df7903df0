package com.zenmerex.app.notify

// Настройки уведомлений для категории: показ, звук, вибрация, превью.
data class CategoryNotify(
    val enabled: Boolean,
    val sound: Boolean,
    val vibrate: Boolean,
    val preview: Boolean,
)
