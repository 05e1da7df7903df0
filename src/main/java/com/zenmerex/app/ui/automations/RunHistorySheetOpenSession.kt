package com.zenmerex.app.ui.automations

// Opens the session with the given id.
private class RunHistorySheetOpenSession(private val onOpen: (String) -> Unit, private val sid: String) : () -> Unit { override fun invoke() = onOpen(sid) }
