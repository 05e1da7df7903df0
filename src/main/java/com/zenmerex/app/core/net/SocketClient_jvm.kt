package com.zenmerex.app.core.net

/** JVM factory: [Http.client] carries the Socket.IO transport. */
internal fun socketClientFor(serverUrl: String, token: String): SocketClient =
    SocketClient(serverUrl, token, Http.client)
