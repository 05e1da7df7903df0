package com.zenmerex.app.ui.shell

/** A return hop: where it goes [to], where it comes [from], and the [outside] flag. */
internal data class Return(val to: Spot, val from: Spot, val outside: Boolean)
