package com.zenmerex.app.ui.assistants

/** Access modes for the standard folders. */
private enum class StandardFolders(val title: String) {
    /**
     * Ordered from least to most access.
     */
    Closed("Закрыты"), Read("Чтение"), Write("Чтение и запись")
}
