package com.zenmerex.app.ui.settings

/**
 * Стек переходов между подстраницами «Внешности», закодированный одной
 * строкой: имена разделов через `/`.
 */
internal object AppearanceTrail {
    fun push(trail: String, current: AppearanceSub?): String {
        if (trail.isEmpty() && current == null) return ""
        // A null current pushes an empty segment that pop returns as null; push("/Glass", null)
        // gives "/Glass/".
        return "$trail/${current?.name ?: ""}"
    }

    /** Снимает верхний раздел возврата и возвращает его вместе с остатком стека. */
    fun pop(trail: String): Pair<AppearanceSub?, String> {
        if (trail.isEmpty()) return null to ""
        val top = trail.substringAfterLast('/')
        val rest = trail.substringBeforeLast('/', "")
        return AppearanceSub.entries.find { it.name == top } to rest
    }
}
