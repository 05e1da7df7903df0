package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Создание после подтверждения имени: папка либо пустой файл (и открыть редактор для пригодного). */
private class FoldersCreateAction(
  private val kind: NameAsk,
  private val client: HappierClient,
  private val mid: String,
  private val target: String,
  private val name: String,
  private val reload: MutableIntState,
  private val editing: MutableState<String?>,
  private val error: MutableState<String?>,
) : suspend () -> Unit {
  /**
   * Any failure from either call ends up in error as text; the reload and the editor happen only
   * on success.
   */
  override suspend fun invoke() {
    runCatching {
      if (kind == NameAsk.Folder) {
        client.createDirectory(mid, target)
      } else {
        // Пустой файл — fs-write с пустым содержимым и create = true.
        client.fsWrite(mid, target, ByteArray(0), create = true)
      }
    }.onSuccess {
      // The counter grows on every success, so each creation yields a new value, even when the
      // same name is created again.
      reload.intValue += 1
      // Новый пригодный к редактированию файл — сразу в редактор.
      if (kind == NameAsk.File && Folders.isEditable(name)) editing.value = target
    }.onFailure { error.value = "Не удалось создать: ${ErrorText.of(it)}" }
  }
}
