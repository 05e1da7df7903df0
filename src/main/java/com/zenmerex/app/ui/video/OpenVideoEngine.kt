package com.zenmerex.app.ui.video

import java.io.File

/** Opens the platform video engine over a file. */
internal val OpenVideoEngine: (File) -> VideoEngine = { file -> openVideoEngine(file) }
