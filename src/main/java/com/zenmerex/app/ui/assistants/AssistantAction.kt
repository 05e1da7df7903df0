package com.zenmerex.app.ui.assistants

/** The actions offered for an assistant. */
enum class AssistantAction {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes ordinal and compareTo
     * results.
     */
    Profile,
    Rename,
    Avatar,
    Memory,
    Settings,
    Assignments,
    Pin,
    Group,
    Context,
    Team,
    MemoryOverview
}
