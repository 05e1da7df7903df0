package com.zenmerex.app.ui.media

import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem

/** 查询 [NowPlaying] 是否有该条目的副本；查询出错时按 true 处理。 */
/**
 * A failed lookup yields true, so an error counts as having a copy.
 */
internal suspend fun copyExists(item: PlayItem): Boolean =
    runCatching { NowPlaying.hasCopy(item) }.getOrDefault(true)
