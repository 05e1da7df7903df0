package com.zenmerex.app.ui.people

import java.io.File

/** Deletes the kept file and reports whether it was deleted. */
suspend fun deleteKeptFileAction(file: File): Boolean = file.delete()
