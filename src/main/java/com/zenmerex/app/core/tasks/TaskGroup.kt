package com.zenmerex.app.core.tasks

/**
 * Task list groups in descending urgency.
 * Order in [TaskGroup.entries] is already the display order.
 */
enum class TaskGroup(val title: String) {
    /** Requires the customer's reply / decision. */
    WaitsYou("Ждут вас"),
    /** `submitted` — ready, awaiting acceptance. */
    Review("Сданы, ждут приёмки"),
    /** The executor is working on it. */
    Working("В работе"),
    /**
     * Groups are sorted by ordinal, so reordering these constants reorders the list sections.
     */
    Blocked("В блоке"),
    /** The rest of the open ones. */
    Open("Открыты"),
    /** Closed tasks — the archive section, shown last. */
    Closed("Закрыты"),
}
