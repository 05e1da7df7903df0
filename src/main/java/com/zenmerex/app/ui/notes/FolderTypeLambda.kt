package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.Notes

/** Folder items carry no content type. */
private class FolderTypeLambda(private val items: List<Notes.Folder>) : (Int) -> Any? { override fun invoke(i: Int): Any? = items[i].let { null } }
