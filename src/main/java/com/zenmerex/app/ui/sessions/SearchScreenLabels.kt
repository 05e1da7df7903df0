/*
 * Supplies the search screen's back and clear icons as composables with spoken Russian
 * descriptions, and its menu and button labels as plain strings from non-composable functions.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icons and labels of the search screen's bar and filter menu.

@Composable
internal fun searchBackIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")

@Composable
internal fun searchClearIcon() = Icon(Icons.Outlined.Close, contentDescription = "Очистить")

internal fun searchAllAgentsLabel() = "Все агенты"

/**
 * Differs from deeperLabel only in scope: this one names old messages, deeperLabel names old
 * messages of all chats.
 */
internal fun deepLabel() = "Искать глубже — старые сообщения"

internal fun archivedLabel() = "Архив"

internal fun deepButtonLabel() = "Искать глубже"

internal fun deeperLabel() = "Искать глубже — по старым сообщениям всех чатов"
