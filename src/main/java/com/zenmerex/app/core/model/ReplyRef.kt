package com.zenmerex.app.core.model

/** Ссылка на сообщение, на которое отвечают. */
data class ReplyRef(
    val id: String?,
    val seq: Long?,
    val localId: String?,
    val author: String,
    val excerpt: String,
    val mine: Boolean,
)
