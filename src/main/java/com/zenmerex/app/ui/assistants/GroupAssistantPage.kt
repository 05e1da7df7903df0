package com.zenmerex.app.ui.assistants

/** Pages of a group assistant. */
enum class GroupAssistantPage { Summary, Answers, History, More }
