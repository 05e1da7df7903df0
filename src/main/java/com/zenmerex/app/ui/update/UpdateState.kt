package com.zenmerex.app.ui.update

import com.zenmerex.app.core.update.UpdateChannel

/**
 * Единое состояние «доступно обновление» для любого пункта.
 */
sealed interface UpdateState {
    /**
     * Every variant carries its entry, so callers can read the entry from any state without first
     * matching on the subtype.
     */
    val entry: UpdateChannel.Entry

    /** Есть более новая версия, но ещё ничего не качается — предложить. */
    data class Offer(override val entry: UpdateChannel.Entry) : UpdateState

    /** Идёт скачивание; percent может быть неизвестен. */
    data class Downloading(override val entry: UpdateChannel.Entry, val percent: Int?) : UpdateState

    /** Пакет отдан установщику. */
    data class Installing(override val entry: UpdateChannel.Entry) : UpdateState

    /** Нужно разрешить ZenmeRex ставить APK. */
    data class NeedsPermission(override val entry: UpdateChannel.Entry) : UpdateState

    /** Не вышло — message содержит причину для показа. */
    data class Failed(override val entry: UpdateChannel.Entry, val message: String) : UpdateState
}
