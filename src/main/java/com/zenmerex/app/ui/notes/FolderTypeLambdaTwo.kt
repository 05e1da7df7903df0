package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.Notes

/** Folder items of the second folder list carry no content type. */
private class FolderTypeLambdaTwo(private val items: List<Notes.Folder>) : (Int) -> Any? { override fun invoke(i: Int): Any? = items[i].let { null } }
