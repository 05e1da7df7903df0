/*
 * Defines two page keys and their Russian headings; title returns null for any other key.
 */
package com.zenmerex.app.ui.settings

object ThisComputerPages {
    const val FOLDERS = "folders"

    const val SECURITY = "security"

    fun title(key: String): String? = when (key) {
        FOLDERS -> "Разрешённые папки"
        SECURITY -> "Безопасность"
        else -> null
    }
}
