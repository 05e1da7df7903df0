package com.zenmerex.app.ui.files

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null when the window showing the viewer provides none
 */
val LocalViewerChrome = staticCompositionLocalOf<ViewerChrome?> { null }

// The files the shown one sits with, and its index among them
val LocalChatGallery = staticCompositionLocalOf<((FileTarget) -> Pair<List<FileTarget>, Int>?)?> { null }

// How another viewer is opened from here
val LocalViewerElsewhere = staticCompositionLocalOf<ViewerElsewhere?> { null }

/**
 * Paths count only when neither has media; otherwise only the handles are compared
 */
fun sameFile(a: FileTarget, b: FileTarget): Boolean =
    // Media files match by their handle, others by machine and path
    if (a.media == null && b.media == null) a.machineId == b.machineId && a.path == b.path
    else a.media?.handle == b.media?.handle
