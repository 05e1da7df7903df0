package com.zenmerex.app.ui.memory

import androidx.compose.runtime.staticCompositionLocalOf

/** The memory section's navigation for pages outside it (an assistant's memory opens its map); null where there is none. */
val LocalMemoryNav = staticCompositionLocalOf<MemoryNav?> { null }
