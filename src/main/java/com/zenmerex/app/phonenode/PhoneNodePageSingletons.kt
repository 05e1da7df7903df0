package com.zenmerex.app.phonenode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

// Тексты диалога удаления узла.
object PhoneNodePageSingletons {
  /**
   * Title of the node deletion dialog.
   */
  private var deleteNodeTitleLambda: @Composable () -> Unit = {
    AppText("Удалить узел?")
  }

  /**
   * Warning body: what deletion removes and what is kept.
   */
  private var deleteNodeBodyLambda: @Composable () -> Unit = {
    AppText("Узел, Ubuntu и OpenCode будут удалены с телефона (около 0,8 ГБ), чаты на нём перестанут отвечать. Аккаунт и другие машины останутся.")
  }

  /**
   * Confirm button label; the RowScope receiver lets it sit inside a button row.
   */
  private var deleteTextLambda: @Composable RowScope.() -> Unit = {
    AppText("Удалить")
  }

  private var cancelTextLambda: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
  }

  /**
   * These getters give other code access to the dialog texts.
   */
  fun deleteNodeTitle(): @Composable () -> Unit = deleteNodeTitleLambda

  fun cancelText(): @Composable RowScope.() -> Unit = cancelTextLambda

  fun deleteText(): @Composable RowScope.() -> Unit = deleteTextLambda

  fun deleteNodeBody(): @Composable () -> Unit = deleteNodeBodyLambda
}
