package com.zenmerex.app.ui.shell

/** A node in the split layout. Leaves are panes; splits hold a direction and children. */
sealed interface PaneNode { val id: Int }
