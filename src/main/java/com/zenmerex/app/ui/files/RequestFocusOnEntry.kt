/*
 * Nothing here suspends, and a failing focus request is swallowed, so callers never see its
 * exception.
 */
package com.zenmerex.app.ui.files

import androidx.compose.ui.focus.FocusRequester

/** 把键盘焦点交给查看器容器（让空格/方向键直接响应）。
 *  用 runCatching 吞掉焦点请求抛出的异常。 */
internal suspend fun requestFocusOnEntry(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
