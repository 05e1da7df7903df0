package com.zenmerex.app.core.assistants

/** How an utterance bubble is laid out around the creature. */
enum class PillWay(val key: String, val title: String) {
    Auto("auto", "По месту"),
    Row("row", "Строкой"),
    Column("column", "Столбиком");

    /** Whether the bubble is laid out vertically; [Auto] goes vertical when the creature sits at a side. */
    fun vertical(at: PresencePoint): Boolean = when (this) {
        // Only Auto depends on where the creature sits.
        Auto -> at.atSide
        Row -> false
        Column -> true
    }

    companion object {
        /**
         * A null or unknown key falls back to Auto.
         */
        fun of(key: String?): PillWay = entries.firstOrNull { it.key == key } ?: Auto
    }
}
