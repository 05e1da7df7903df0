package com.zenmerex.app.phonenode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

// Тексты диалога удаления узла.
object PhoneNodePageSingletons {
  /**
   * Title of the node deletion dialog.
   */
  private var `lambda$1243879076`: @Composable () -> Unit = {
    AppText("Удалить узел?")
  }

  /**
   * Warning body: what deletion removes and what is kept.
   */
  private var `lambda$-1120857371`: @Composable () -> Unit = {
    AppText("Узел, Ubuntu и OpenCode будут удалены с телефона (около 0,8 ГБ), чаты на нём перестанут отвечать. Аккаунт и другие машины останутся.")
  }

  /**
   * Confirm button label; the RowScope receiver lets it sit inside a button row.
   */
  private var `lambda$2093524061`: @Composable RowScope.() -> Unit = {
    AppText("Удалить")
  }

  private var `lambda$1659018463`: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
  }

  /**
   * These getters give other code access to the dialog texts.
   */
  fun `getLambda$1243879076$ZenmeRex_shared`(): @Composable () -> Unit = `lambda$1243879076`

  fun `getLambda$1659018463$ZenmeRex_shared`(): @Composable RowScope.() -> Unit = `lambda$1659018463`

  fun `getLambda$2093524061$ZenmeRex_shared`(): @Composable RowScope.() -> Unit = `lambda$2093524061`

  fun `getLambda$_1120857371$ZenmeRex_shared`(): @Composable () -> Unit = `lambda$-1120857371`
}
