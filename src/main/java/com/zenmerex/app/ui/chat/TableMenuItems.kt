/*
 * Builds the rows of a paged dropdown table menu. pageItem and back navigate by writing a
 * caller-owned MutableState<MenuPage>. tableMenuItemClick hides the menu through a separate
 * Boolean state, then runs the chosen action.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenuItem

/**
 * Plain label renderer for regular rows; back draws its label in SemiBold instead.
 */
@Composable internal fun tableMenuItemText(label: String) = AppText(label)

// Closes the menu before running the item's action.
internal fun tableMenuItemClick(onClick: () -> Unit, state: MutableState<Boolean>) {
    // The menu is already hidden when the action runs, and stays hidden if the action throws.
    state.value = false
    onClick()
}

/**
 * Selecting this row only switches the page, so the menu stays open on the new page.
 */
@Composable
internal fun pageItem(state: MutableState<MenuPage>, label: String, page: MenuPage) = DropdownMenuItem(
    text = { tableMenuItemText(label) },
    trailingIcon = { Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp)) },
    onClick = { state.value = page }
)

/**
 * Always returns to MenuPage.Table, whichever sub-page is showing.
 */
@Composable
internal fun back(state: MutableState<MenuPage>, label: String) = DropdownMenuItem(
    leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp)) },
    text = { AppText(label, fontWeight = FontWeight.SemiBold) },
    onClick = { state.value = MenuPage.Table }
)
