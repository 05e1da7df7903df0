package com.zenmerex.app.ui.shell

/** Commands handled by the shell. */
enum class ShellCommand {
    /**
     * Chat, panel and tab navigation commands; entries carry no data.
     */
    NewChat, Search, Settings, Folders, Inbox, NextChat, PreviousChat, TogglePanel,
    Back, Forward, NewTab, NextTab, PreviousTab, CloseTab,
}
