/*
 * Builds one music queue row. Title and artist come from the tag map, falling back to the item's
 * own fields. A click selects the track through NowPlaying. The row is marked selected for
 * accessibility when its id matches the current state item. A local flag opens the actions menu
 * from the trailing button and closes it on dismiss.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageActionsMenu

/**
 * Row content for one entry of the music queue list: the track row with
 * tag-derived title/artist and a per-row actions menu.
 */
@Composable
internal fun LazyItemScope.musicQueueItem(
    index: Int,
    items: List<PlayItem>,
    onDismiss: () -> Unit,
    state: NowState,
    known: Map<String, AudioTags.Info>,
) {
  val s = state
  // The index must be within the bounds of items, or this throws.
  val item = items[index]
  // The remembered flag lives as long as this row stays in composition.
  var menuOpen by remember { mutableStateOf(value = false) }
  val actions = itemActions(item, onDismiss)
  // This lambda only returns the list. Keying it on items gives a new lambda only when a different
  // list instance arrives.
  val onPlay = remember(items) {
    { items }
  }
  val tags = known.get(key = item.id)
  // Title precedence is tag title, then item title, then item name. With no tag entry and a null
  // title, the row shows the name.
  val title = tags?.title ?: item.title ?: item.name
  val artistTags = known.get(key = item.id)
  // The artist falls back to the subtitle, then to a fixed "Неизвестен" label.
  val artist = artistTags?.artist ?: item.subtitle ?: "Неизвестен"
  // Keyed on item, so the click handler is rebuilt only when the row's item changes.
  val onPlayClick = remember(item) {
    { NowPlaying.selectMusic(id = item.id) }
  }
  AudioListRow(
    item = item,
    queue = onPlay,
    title = title,
    subtitle = artist,
    modifier = 
    Modifier.clickable(
        onClickLabel = "Слушать",
        onClick = onPlayClick) 
        .padding(start = 16.dp, end = 4.dp)
        .semantics(properties = 
      {
        if (item.id == s.item.id) {
          // Set only on an id match; other rows get no state description.
          stateDescription = "Выбрано"
        }
      },
    ),
    trailing = { Box(contentAlignment = Alignment.TopStart) {
      // The button only opens the menu; closing goes through the menu's onDismiss.
      RoundIconButton(
          onClick = {
            menuOpen = true
          },
          label = "Действия: ${item.name}",
      ) { Icon(imageVector = Icons.Default.MoreVert, contentDescription = null) }
      MessageActionsMenu(
          expanded = menuOpen,
          onDismiss = {
            menuOpen = false
          },
          actions = actions,
      )
    } },
  )
}
