/*
 * Draws the folder row at a given index, wrapping NewTabFolderContent in a GroupRow and passing
 * the new-chat callback through.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.GroupRow

class NewTabFolderRow9(
    private val items: List<NewTabModel.Folder>,
    private val folders: List<NewTabModel.Folder>,
    private val onNewChatIn: (String?, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(
        i: Int,
    ) {
        // Throws IndexOutOfBoundsException when i falls outside items.
        val folder = items[i]
        GroupRow(index = i, total = folders.size) {
                    NewTabFolderContent(onNewChatIn, folder)
                }
    }
}
