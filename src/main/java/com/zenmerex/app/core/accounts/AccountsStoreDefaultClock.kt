package com.zenmerex.app.core.accounts

import com.zenmerex.app.platform.nowMs

/** Часы хранилища по умолчанию — ссылка на [nowMs]. */
internal object AccountsStoreDefaultClock : () -> Long {
    /**
     * The clock is read on every call, so each result is current.
     */
    override fun invoke(): Long = nowMs()
}
