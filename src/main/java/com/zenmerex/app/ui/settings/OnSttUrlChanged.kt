/*
 * Saves a new STT base URL and compares its origin with the current config's origin; a blank entry
 * is compared as the account URL or the default.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.SttConfig

suspend fun onSttUrlChanged(
    s: String, cfg: SttConfig, prefs: AppPrefs, accountStt: SttConfig?,
    sttUrl: MutableState<String>, sttKey: MutableState<String>,
    testResult: MutableState<String?>, checkNow: MutableState<Int>,
) {
    // ключ привязан к origin: при смене сервера прежний ключ убираем
    val eff = s.ifBlank { accountStt?.baseUrl ?: "https://stt.service.example/stt/v1" }
    val sameOrigin = SttConfig.origin(eff) == SttConfig.origin(cfg.baseUrl)
    prefs.sttBaseUrl = s; sttUrl.value = s
    // A changed origin with a key set clears the key and shows a notice, the same origin bumps
    // checkNow, and a changed origin without a key clears the test result.
    if (!sameOrigin && sttKey.value.isNotBlank()) {
        prefs.sttApiKey = ""; sttKey.value = ""; testResult.value = "Новый сервер: ключ прежнего убран — введите ключ этого сервера"
    } else if (sameOrigin) { checkNow.value++ } else testResult.value = null
}
