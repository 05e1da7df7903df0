/*
 * Edits the cloud speech-recognition settings: server address, key and terms list. Each field
 * starts from the value in prefs when first composed. Every edit goes to a suspend handler,
 * launched undispatched in the composition's scope, which receives the states it may change. said
 * carries a message shown as a hint under the fields, and checkNow is a counter passed to the
 * address and key handlers.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** «Распознавание речи в облаке»: the server's address, its key (kept for that server only) and the terms list. */
@Composable
fun CloudSttGroup(client: HappierClient, prefs: AppPrefs) {
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf(prefs.sttBaseUrl) }
    val key = remember { mutableStateOf(prefs.sttApiKey) }
    val vocab = remember { mutableStateOf(prefs.sttVocabulary) }
    val said = remember { mutableStateOf<String?>(null) }
    val checkNow = remember { mutableStateOf(0) }
    // UNDISPATCHED starts the job immediately on the current thread, up to its first suspension,
    // so field state set before that happens within the same edit.
    fun save(job: suspend () -> Unit) = scope.launch(start = CoroutineStart.UNDISPATCHED) { job() }
    Group("Распознавание речи в облаке") {
        AppTextField(url.value, { s ->
            val account = client.happierSttConfig()
            save { onSttUrlChanged(s, prefs.resolveStt(account), prefs, account, url, key, said, checkNow) }
        }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Адрес сервера") })
        AppTextField(key.value, { s -> save { onSttKeyChanged(s, prefs, key, checkNow) } }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Ключ") })
        // This field is not singleLine, so the terms list may span several lines.
        AppTextField(vocab.value, { s -> save { onVocabularyChanged(s, prefs, vocab) } }, Modifier.fillMaxWidth(), label = { AppText("Словарь терминов") })
        said.value?.let { Hint(it) }
    }
}
