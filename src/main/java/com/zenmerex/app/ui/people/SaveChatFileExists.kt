/*
 * Forwards savedBefore to actions.savedExists and returns its boolean answer.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.files.FileActions

internal suspend fun saveChatFileExists(
    actions: FileActions,
    savedBefore: String,
): Boolean = actions.savedExists(savedBefore)
