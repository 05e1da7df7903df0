/*
 * Wraps composable content so that text fields inside it accept images committed by the keyboard.
 * Each image reaches onSources as a one-item list of AttachmentSource. The interceptor passes
 * every input method request through unchanged, except that its InputConnection is wrapped by
 * KeyboardImageInput.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun KeyboardImages(onSources: (List<AttachmentSource>) -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // This keeps the remembered interceptor calling the latest onSources without rebuilding it on
    // every recomposition.
    val currentOnSources = rememberUpdatedState(onSources)
    // The interceptor is rebuilt only when the context changes, because source needs the context
    // to reach the content resolver.
    val interceptor = remember(context) {
        PlatformTextInputInterceptor { request, nextHandler ->
            nextHandler.startInputMethod(object : PlatformTextInputMethodRequest {
                override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
                    val connection = request.createInputConnection(outAttributes)
                    return KeyboardImageInput.wrap(connection, outAttributes) { content ->
                        currentOnSources.value(listOf(KeyboardImageInput.source(context, content)))
                    }
                }
            })
        }
    }
    InterceptPlatformTextInput(interceptor, content)
}
