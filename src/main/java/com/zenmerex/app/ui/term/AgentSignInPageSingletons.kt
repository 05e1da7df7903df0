/*
 * Fixed pieces of the agent sign-in screen: two icons and one label, each a parameterless
 * composable with hard-coded content, so callers place them without passing anything.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

@Composable
internal fun AgentSignInComputerIcon() {
    // A null content description makes accessibility services skip this icon, and its size is
    // fixed at 18 dp.
    Icon(
        imageVector = Icons.Outlined.Computer,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

@Composable
internal fun AgentSignInCheckIcon() {
    // Unlike the computer icon, this one has a spoken label and takes the default icon size.
    Icon(imageVector = Icons.Outlined.Check, contentDescription = "Выбрано")
}

@Composable
internal fun AgentSignInCodeLabel() {
    AppText("Код со страницы")
}
