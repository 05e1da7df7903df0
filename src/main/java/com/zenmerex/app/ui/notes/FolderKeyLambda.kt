package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.Notes

/** Key lookup for an indexed folder item. */
private class FolderKeyLambda(private val key: (Int, Notes.Folder) -> Any, private val items: List<Notes.Folder>) : (Int) -> Any { override fun invoke(i: Int): Any = key(i, items[i]) }
