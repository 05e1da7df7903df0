/*
 * Holds fixed Compose content as top-level lambda values for the people screens: icons, lazy-list
 * rows and a button label. Each value is created once, so every caller that passes one as a slot
 * passes the same instance.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * Tinted with onSurfaceVariant, while acceptIcon keeps the tint it inherits from its surrounding
 * content.
 */
internal val rejectIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Отклонить",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val acceptIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Check, contentDescription = "Принять")
}

/**
 * The LazyItemScope receiver limits this to lazy-list item content.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp spinner sits centred in a full-width box padded 24dp on each side, so the row
        // is about 72dp tall.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
    }
}

/**
 * Carries an 8dp top padding that noNameHint does not.
 */
internal val friendsHint: @Composable LazyItemScope.() -> Unit = {
    PeopleHint(
        text = "Друзей пока нет. Покажите другу свой QR-код или отсканируйте его.",
        modifier = Modifier.padding(top = 8.dp),
    )
}

internal val noNameHint: @Composable LazyItemScope.() -> Unit = {
    PeopleHint(
        text = "Среди друзей никого с таким именем. Найти человека по имени пользователя можно в поиске на главной.",
    )
}

/**
 * The RowScope receiver matches the content slot of a Material button.
 */
internal val recallButtonText: @Composable RowScope.() -> Unit = {
    AppText("Отозвать")
}
