package com.zenmerex.app.core.net

import java.net.URLDecoder
import java.net.URLEncoder

/** A value encoded for a form or query string (UTF-8, a space as '+'). */
fun formEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

/** The reverse of [formEncode]; a malformed escape leaves the text as it came. */
fun formDecode(value: String): String = runCatching { URLDecoder.decode(value, Charsets.UTF_8) }.getOrDefault(value)
