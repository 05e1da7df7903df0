package com.zenmerex.app.core.net

import java.io.IOException

/** Связь оборвалась до ответа в [AckCall.run]. */
class CutOffException : IOException("Связь прервалась до ответа")
