/*
 * Renders one file-or-folder grid tile: a rounded column with an icon panel, an optional activity
 * badge and the entry name, wrapped in a Box that also hosts a dropdown menu. A tap goes straight
 * to onClick. A long press or a secondary click sets the tile's own remembered menuOpen flag. The
 * menu's onDismissRequest clears it, and so does the close lambda passed to menuItems along with
 * the entry. Callers supply the menu content and should call that lambda after acting so the menu
 * closes.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.StatusMark
import com.zenmerex.app.ui.common.StatusWords

/** Иконка активности файла, наложенная на угол миниатюры. Без статуса не рисуется. */
@Composable
internal fun ActivityMark(view: StatusView?, modifier: Modifier = Modifier) {
    if (view != null) {
        StatusMark(view = view, modifier = modifier)
    }
}

/** Подпись активности агента для плитки; null, если статуса нет или для него нет слова. */
internal fun activityLabel(a: StatusView?): String? =
    a?.let { StatusWords.of(it) }?.let { "агент: $it" }

/** Плитка объекта: файл или папка, с активностью агента на значке. По клику — onClick;
 * по удержанию или правой кнопке — меню действий. */
@Composable
fun EntryTile(
    entry: HappierClient.FsEntry,
    view: StatusView?,
    onClick: () -> Unit,
    menuItems: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) {
    // The flag is remembered per tile position without a key on entry, so each tile's menu opens
    // on its own.
    var menuOpen by remember { mutableStateOf(false) }
    // The outer Box holds both the clipped column and the menu, so the menu is not clipped to the
    // tile's rounded shape and anchors at the tile's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Modifier order matters: clip comes before the click handlers, so the press indication
        // follows the 14dp corners, and padding comes after, so the 6dp inset is still inside the
        // clickable area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .onSecondaryClick { menuOpen = true }
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { menuOpen = true },
                )
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An aspect ratio of 1.25 sets the height to width divided by 1.25, so a 100dp-wide
            // panel is 80dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerLow),
                contentAlignment = Alignment.Center,
            ) {
                // Folders use the primary colour and files use onSurfaceVariant, so the two kinds
                // differ in tint as well as in icon.
                val tint = if (entry.isDir) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant

                // The icon has no content description, so the name text below is the tile's only
                // label.
                Icon(
                    imageVector = iconOf(entry),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = tint
                )

                // Activity badge
                ActivityMark(
                    view = view,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-8).dp, y = (8).dp),
                )
            }

            // A 4dp gap separates the icon panel from the name.
            Spacer(modifier = Modifier.size(4.dp))

            // Long names wrap onto at most two centred lines and then end with an ellipsis.
            AppText(
                text = entry.name,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // Контекстное меню плитки
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) { menuItems(entry) { menuOpen = false } }
    }
}
