package com.zenmerex.app.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.ui.common.GroupRow
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow

/** One row of the folder list: shows the folder's name and note count. */
@Composable
private fun LazyItemScope.FolderItemContent(i: Int, items: List<Notes.Folder>, folderList: List<Notes.Folder>, query: MutableState<String>, folderId: MutableState<String?>) {
    // i must be a valid index into items, or this throws before any row is drawn.
    val f = items[i]
    // The total passed is folderList's size, not items', so i is expected to index both lists.
    GroupRow(i, folderList.size) {
        NavRow(
            title = f.name,
            icon = Icons.Outlined.Folder,
            count = f.count.toString(),
            countHue = Hue.Blue,
            onClick = {
                // Entering a folder starts with an empty search.
                query.value = ""
                folderId.value = f.id
            }
        )
    }
}
