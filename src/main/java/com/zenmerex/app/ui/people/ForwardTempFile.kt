package com.zenmerex.app.ui.people

import java.io.File

/** Parked forward bytes: a temp file. */
internal suspend fun forwardTempFile(): File = File.createTempFile("forward-", ".bin")
