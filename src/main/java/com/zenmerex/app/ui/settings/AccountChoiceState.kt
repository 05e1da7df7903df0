package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable

import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.accounts.ConnectedAccounts

/**
 * The account rows and the shown choice, plus the actions the account section
 * needs: what picking a choice does ([pick]), adding an account ([add]), and
 * the [Sheets] content to draw.
 */
class AccountChoiceState(
    val items: List<AccountChoices.Item>,
    val shown: ConnectedAccounts.Choice,
    val pick: (ConnectedAccounts.Choice) -> Unit,
    val add: () -> Unit,
    val Sheets: @Composable () -> Unit,
)
