package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Texts for the forget-voice prompt, kept in an object so each content lambda is built once and
 * reused on every recomposition.
 */
internal object MyVoiceSingletons {
  internal val `lambda$-428632053`: @Composable () -> Unit = {
    Text("Забыть ваш голос?")
  }

  internal val `lambda$-393808116`: @Composable () -> Unit = {
    Text("Образец голоса удалится со всех ваших компьютеров. Ассистент в разговоре снова будет слушать всех, пока вы не запишете голос заново.")
  }

  internal val `lambda$-1412361596`: @Composable RowScope.() -> Unit = {
    Text("Забыть")
  }

  internal val `lambda$-1342713722`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }
}
