package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Texts for the forget-voice prompt, kept in an object so each content lambda is built once and
 * reused on every recomposition.
 */
internal object MyVoiceSingletons {
  internal val forgetVoiceTitle: @Composable () -> Unit = {
    Text("Забыть ваш голос?")
  }

  internal val forgetVoiceBody: @Composable () -> Unit = {
    Text("Образец голоса удалится со всех ваших компьютеров. Ассистент в разговоре снова будет слушать всех, пока вы не запишете голос заново.")
  }

  internal val forgetText: @Composable RowScope.() -> Unit = {
    Text("Забыть")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }
}
