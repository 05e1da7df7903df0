package com.zenmerex.app.core.net

import java.io.IOException

/** Связи не было в момент отправки, так что ничего не ушло. */
class NotConnectedException : IOException("Нет связи")
