/*
 * Fixed set of navigation rail entries, each with a display label and an outlined Material icon,
 * plus a flag for which ones count as listed.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Items of the navigation rail. */
enum class RailItem(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets the ordinals and the order of entries(), so reordering here changes
     * both.
     */
    Chats("Чаты", Icons.Outlined.Home),
    Inbox("Входящие", Icons.Outlined.Notifications),
    Search("Поиск", Icons.Outlined.Search),
    Folders("Папки", Icons.Outlined.FolderOpen),
    Settings("Настройки", Icons.Outlined.Settings),
    /**
     * The semicolon ends the entry list so the member property below can follow.
     */
    ;

    /** True for Chats and Settings. */
    val listed: Boolean get() = this == Chats || this == Settings
}
