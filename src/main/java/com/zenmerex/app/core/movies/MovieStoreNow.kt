package com.zenmerex.app.core.movies

import com.zenmerex.app.platform.nowMs

/** Текущее время по умолчанию — из платформы. */
private object MovieStoreNow : () -> Long {
    /**
     * Every call reads the platform clock anew; nothing is cached.
     */
    override fun invoke() = nowMs()
}
