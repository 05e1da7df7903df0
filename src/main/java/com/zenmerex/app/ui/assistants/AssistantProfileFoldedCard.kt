package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Сворачиваемая карточка ([ProfileCard]) с заголовком-переключателем.
 * Когда карточка открыта, под заголовком появляется [body].
 */
@Composable
private fun FoldedCard(
    title: String,
    open: Boolean,
    onOpen: (Boolean) -> Unit,
    body: @Composable () -> Unit,
) {
    ProfileCard {
        ProfileCardTitle(
            title = title,
            onClick = { onOpen(!open) },
        )
        // When the card closes, the body leaves composition and loses any state it remembered.
        if (open) {
            Spacer(Modifier.height(30.dp))
            body()
        }
    }
}
