package com.zenmerex.app.core.model

/** Режим: id, имя и необязательное описание. */
data class ModeInfo(val id: String, val name: String, val description: String?)
