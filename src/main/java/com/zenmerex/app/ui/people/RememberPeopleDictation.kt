package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.Dictator
import com.zenmerex.app.ui.chat.LocalChatRegistry

/**
 * Подключение записи речи к черновику экрана людей.
 *
 * Возвращает `null`, если нет реестра чатов или настроек. Пока экран показан, он
 * привязан к черновику; при уходе с экрана, если [PeopleDictation.detach] сообщает,
 * что экран был последним, диктовка переводится в фон.
 */
@Composable
fun rememberPeopleDictation(
    client: HappierClient,
    prefs: AppPrefs?,
    sid: String,
    screen: PeopleDictation.Screen,
): Dictator? {
    val registry = LocalChatRegistry.current ?: return null
    if (prefs == null) return null
    // The drafts store is shared per prefs and account; this binding is rebuilt when prefs, client
    // or sid change.
    val dictation = remember(prefs, client, sid) { PeopleDictation.of(PeopleDrafts.of(prefs, client), sid) }
    // Диктовка берётся из реестра по ключу черновика.
    val dictator = remember(registry, dictation) {
        registry.dictation(dictation.key, VoiceTranscriber.WORDS) { dictation }
    }
    DisposableEffect(dictation, dictator, screen) {
        dictation.attach(screen)
        onDispose {
            // Only when the last screen leaves does dictation go to the background; a changed
            // screen disposes the old effect first.
            if (dictation.detach(screen)) dictator.onBackground()
        }
    }
    return dictator
}
