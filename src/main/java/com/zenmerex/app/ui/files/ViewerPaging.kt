package com.zenmerex.app.ui.files

import androidx.compose.foundation.pager.PagerState
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Turns the viewer [step] pages on, staying within [targets]. */
internal fun go(pager: PagerState, targets: List<FileTarget>, scope: CoroutineScope, step: Int) {
    val to = (pager.currentPage + step).coerceIn(0, targets.lastIndex)
    if (to != pager.currentPage) scope.launch { pager.animateScrollToPage(to) }
}

/** Up to [n] bytes of [input], fewer only at its end (InputStream.readNBytes before API 33). */
internal fun readNBytesCompat(input: InputStream, n: Int): ByteArray {
    val out = ByteArray(n)
    var read = 0
    while (read < n) {
        val got = input.read(out, read, n - read)
        if (got < 0) break
        read += got
    }
    return if (read == n) out else out.copyOf(read)
}
