package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.PictureTile
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LookHeading(title: String) {
    GroupHeading(title, Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 8.dp))
}

/**
 * Строка плиток. [content] получает фабрику модификатора для каждой плитки:
 * без прокрутки плитки делят ширину поровну, с прокруткой — ширину задаёт доступное место.
 */
@Composable
internal fun LookRow(
    gap: Dp = 10.dp,
    scroll: Boolean = false,
    content: @Composable RowScope.(() -> Modifier) -> Unit,
) {
    if (!scroll) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp).padding(top = 3.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Modifier.weight is only available inside RowScope, so the factory is built here.
            // With weight 1 on every tile, the tiles split the remaining width equally.
            content(remember { { Modifier.weight(1f) } })
        }
    } else {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Three tiles and the two gaps between them fill the measured width, so any further
            // tiles scroll into view. For example, a maxWidth of 360dp with a 10dp gap gives (360
            // - 20) / 3 ≈ 113.3dp per tile.
            val tileWidth = (maxWidth - gap * 2) / 3
            Row(
                Modifier.horizontalScroll(rememberScrollState())
                    .padding(horizontal = 4.dp)
                    .padding(top = 3.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // In scroll mode every tile gets the same fixed width instead of a weight.
                content { Modifier.width(tileWidth) }
            }
        }
    }
}
