package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.HttpException

const val LOCAL_PROOF_FIELD = "zenmerexLocalProof"

/**
 * True when the HTTP status code is 404.
 */
private val HttpException.isNotFound get() = code == 404
