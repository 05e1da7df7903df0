package com.zenmerex.app.core.net

/** JVM factory: [Http.client] carries the Socket.IO transport. */
internal actual fun socketClientFor(serverUrl: String, token: String): SocketClient =
    SocketClient(serverUrl, token, Http.client)
