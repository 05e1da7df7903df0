package com.zenmerex.app.ui.update

/**
 * Вид уведомления об обновлении.
 */
enum class UpdateNoticeStyle {
    /** Карточка — единственный вид. */
    Card,
}
