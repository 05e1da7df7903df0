package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * Each lambda is built once and held here, so every call site passes the same instance. A
 * composable taking it then sees an unchanged parameter and can skip recomposition. None of them
 * capture outside state, so one instance serves all callers.
 */
internal object GroupInfoPageSingletons {
    /**
     * The LazyItemScope receiver limits this to lazy list item slots. The 24dp padding on each
     * side around the 24dp indicator makes the item 72dp tall.
     */
    internal val loadingItem: @Composable() LazyItemScope.() -> Unit = 
        // Centered loading indicator shown as a list item.
        {
            Box(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    
    /**
     * The RowScope receiver matches content slots that lay children out in a row, such as button
     * content.
     */
    internal val editText: @Composable() RowScope.() -> Unit = 
        {
            AppText(text = "Изменить")
        }
    
    internal val writeText: @Composable() () -> Unit = 
        {
            AppText(text = "Написать")
        }
    
    /**
     * The auto-mirrored icon flips in right-to-left layouts. A null description makes screen
     * readers skip it.
     */
    internal val chatIcon: @Composable() () -> Unit = 
        {
                    Icon(
                        Icons.AutoMirrored.Outlined.Chat,
                        contentDescription = null,
                    )
        }
    
    internal val adminIcon: @Composable() () -> Unit = 
        {
                        Icon(
                            Icons.Outlined.AdminPanelSettings,
                            contentDescription = null,
                        )
        }
    
    internal val removeFromGroupText: @Composable() () -> Unit = 
        {
                        AppText("Удалить из группы", color = MaterialTheme.colorScheme.error)
        }
    
    /**
     * The error tint matches the error-coloured text above, so both read as destructive.
     */
    internal val removeMemberIcon: @Composable() () -> Unit = 
        {
                        Icon(
                            Icons.Outlined.PersonRemove,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
        }
    
    /**
     * This icon has a description, unlike the null-described ones, so screen readers announce it.
     */
    internal val editIcon: @Composable() () -> Unit = 
        {
                    Icon(Icons.Outlined.Edit, contentDescription = "Изменить")
        }
    
    internal val moreIcon: @Composable() () -> Unit = 
        {
                            Icon(Icons.Outlined.MoreVert, contentDescription = "Ещё")
        }
    
    internal val addMembersIcon: @Composable() () -> Unit = 
        {
            Icon(Icons.Outlined.PersonAdd, contentDescription = null)
        }
    
    internal val addMembersText: @Composable() () -> Unit = 
        {
            AppText("Добавить участников")
        }
    
    internal val changePhotoText: @Composable() () -> Unit = 
        {
            AppText(text = "Изменить фото")
        }
    
    internal val changePhotoIcon: @Composable() () -> Unit = 
        {
            Icon(Icons.Outlined.Edit, contentDescription = null)
        }
    
    internal val removeText: @Composable() RowScope.() -> Unit = 
        {
            AppText("Удалить")
        }
    
    internal val removeCancelText: @Composable() RowScope.() -> Unit = 
        {
            AppText("Отмена")
        }
    
    internal val removeMemberBody: @Composable() () -> Unit = 
        {
            AppText("Новые сообщения группы до него больше не дойдут. Вернуть его сможет администратор.")
        }
    
    internal val leaveText: @Composable() RowScope.() -> Unit = 
        {
            AppText("Покинуть")
        }
    
    internal val leaveCancelText: @Composable() RowScope.() -> Unit = 
        {
            AppText(text = "Отмена")
        }
    
    internal val leaveGroupBody: @Composable() () -> Unit = 
        {
            AppText("Вы больше не увидите её новых сообщений. Вернуть вас сможет администратор группы.")
        }
}
