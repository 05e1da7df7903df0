/*
 * Holds file-viewer sheet and dialog labels and icons as top-level composable lambdas, created
 * once when the file is initialized, so callers pass the same instance on every recomposition
 * instead of a fresh lambda. Plain `() -> Unit` values fit slots without a receiver, while the
 * `RowScope` ones match Row-based content slots such as Material 3 button content.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

// ─── Стабильные лямбды шторок/диалогов: ссылочная идентичность между
// рекомпозициями.

internal val openInOtherAppText: @Composable () -> Unit = @Composable { AppText("Открыть в другом приложении") }
/**
 * A null content description marks the icon as decorative, so accessibility services announce
 * nothing for it.
 */
internal val openInNewIcon: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null) }
internal val saveAsText: @Composable () -> Unit = @Composable { AppText("Сохранить как…") }
internal val downloadIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Download, null) }
internal val showInExplorerText: @Composable () -> Unit = @Composable { AppText("Показать в проводнике") }
internal val folderOpenIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.FolderOpen, null) }
internal val reloadText: @Composable () -> Unit = @Composable { AppText("Загрузить заново") }
internal val refreshIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Refresh, null) }
/**
 * These carry a RowScope receiver, so they cannot be passed where a receiver-less slot is
 * expected, and vice versa.
 */
internal val showFolderInExplorerButtonText: @Composable RowScope.() -> Unit = @Composable { AppText("Показать папку в проводнике") }
internal val retryText: @Composable RowScope.() -> Unit = @Composable { AppText("Повторить") }
internal val openInOtherAppButtonText: @Composable RowScope.() -> Unit = @Composable { AppText("Открыть в приложении") }
internal val saveButtonText: @Composable RowScope.() -> Unit = @Composable { AppText("Сохранить") }
internal val shareButtonText: @Composable RowScope.() -> Unit = @Composable { AppText("Переслать") }
