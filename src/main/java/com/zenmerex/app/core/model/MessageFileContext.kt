package com.zenmerex.app.core.model

/**
 * Контекст файла для локального markdown-пути: машина, рабочий каталог и домашний каталог.
 * Все поля опциональны.
 */
data class MessageFileContext(val machineId: String?, val cwd: String?, val home: String?)
