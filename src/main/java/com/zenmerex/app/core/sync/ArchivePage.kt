package com.zenmerex.app.core.sync

/** Paging info of a fetched page of archived chats. */
data class ArchivePage(val hasNext: Boolean, val nextCursor: String?)
