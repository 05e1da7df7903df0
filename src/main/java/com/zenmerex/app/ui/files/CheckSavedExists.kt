package com.zenmerex.app.ui.files

/** 另存后确认文件确实存在。 */
private suspend fun checkSavedExists(actions: FileActions, before: String): Boolean = actions.savedExists(before)
