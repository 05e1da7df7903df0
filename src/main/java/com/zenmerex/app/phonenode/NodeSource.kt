package com.zenmerex.app.phonenode

/** Источник компонента: URL, ожидаемый SHA-256 (hex, lowercase) и размер файла в байтах. */
data class NodeSource(val url: String, val sha256: String, val size: Long)
