package com.zenmerex.app.ui.chat

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Returns false when the file could not be deleted, for example missing.
 */
private suspend fun CoroutineScope.deleteFile(file: File) = file.delete()
