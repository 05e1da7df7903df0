/*
 * Builds one row of a directory listing from the entry at a lazy-list index. The click handler
 * either writes the entry's path into the shared path state owned by the caller, or passes path
 * and size to the open-file callback. The row shows an icon and the name. Files with a known size
 * also get a formatted size.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.files.kindIcon

/**
 * Renders one file list entry. Tapping a directory navigates into it; tapping a
 * file hands its path and size to [onOpenFile].
 */
internal class FilesTabItem(
  private val items: List<HappierClient.FsEntry>,
  private val path: MutableState<String>,
  private val onOpenFile: (path: String, size: Long?) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val e = items[index]
    // The lambda is remembered keyed on the entry, the state holder and the callback. A
    // recomposition with the same three values reuses the handler, and a change to any of them
    // builds a new one.
    val onClick: () -> Unit = remember(e, path, onOpenFile) {
      {
        if (e.isDir) {
          // Only the state changes for a directory; the open-file callback is not called.
          path.value = e.path
        } else {
          onOpenFile(e.path, e.size)
        }
      }
    }
    Row(
      Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 11.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Directories always get the folder icon. For files, the icon comes from the kind that
      // MediaRefs derives from the name.
      val icon = if (e.isDir) Icons.Outlined.Folder else kindIcon(MediaRefs.kind(e.name))
      Icon(
        icon,
        null,
        Modifier.size(20.dp),
        tint = if (e.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.width(12.dp))
      // The weight lets the name take the remaining width, pushing the size label to the row's
      // end. Long names are cut to one line with an ellipsis.
      AppText(e.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
      if (!e.isDir) {
        // Files with a null size show no size label, and directories never show one even if they
        // carry a size.
        e.size?.let { size ->
          AppText(formatBytes(size), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    }
  }
}
