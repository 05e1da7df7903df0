package com.zenmerex.app.core.net

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Похоже ли [error] на сбой сети: DNS, соединение, маршрут, тайм-аут, TLS, сокет
 * или прерванный ввод-вывод.
 */
fun isConnectionFailure(error: Throwable): Boolean = when (error) {
    is UnknownHostException,
    is ConnectException,
    is NoRouteToHostException,
    is SocketTimeoutException,
    is SSLException,
    is SocketException,
    is InterruptedIOException,
    -> true
    else -> false
}
