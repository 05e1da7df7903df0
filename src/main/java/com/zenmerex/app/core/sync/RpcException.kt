package com.zenmerex.app.core.sync

/**
 * A failed session call, carrying the computer's refusal code.
 */
class RpcException(message: String, val code: String?) : Exception(message)
