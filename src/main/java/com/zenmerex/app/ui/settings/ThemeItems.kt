package com.zenmerex.app.ui.settings

class ThemeItems(
    val own: List<ThemeItem>,
    val ready: List<ThemeItem>,
    val activeId: String,
) {
    /**
     * Own themes come first, so a duplicate id resolves to the own theme.
     */
    val all: List<ThemeItem> get() = own + ready

    /** Всегда одна активная тема: подставляем первую среди готовых, если нужный id не найден. */
    val active: ThemeItem
        get() = all.firstOrNull { it.id == activeId } ?: ready.first()
}
