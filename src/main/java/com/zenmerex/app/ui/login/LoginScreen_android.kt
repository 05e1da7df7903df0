/*
 * Wires Android URL opening into the shared login flow: builds a callback that launches an
 * ACTION_VIEW intent for a URL, reports success to its caller, and passes it to LoginPages with
 * the other callbacks.
 */
package com.zenmerex.app.ui.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.net.TunnelRoute

/**
 * 登录页（Android actual）。
 *
 * 本文件只做 androidMain 的浏览器回调接线（[openUrl] → startActivity）；全部流程走 [LoginPages]。
 */
@Composable
fun LoginScreen(
    onLoggedIn: (Credentials) -> Unit,
    onCancel: (() -> Unit)? = null,
    onTunnel: (TunnelRoute) -> Unit,
    onFriendInvite: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on the context, so the callback is rebuilt only when the context changes.
    val openUrl = remember(context) {
        { url: String, done: (Boolean) -> Unit ->
            val ok = try {
                // FLAG_ACTIVITY_NEW_TASK lets this start even when the context is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                true
            } catch (_: ActivityNotFoundException) {
                // No app can handle the URL, so failure goes to done instead of being thrown.
                false
            }
            // Called synchronously once per open attempt, with either outcome.
            done(ok)
        }
    }
    LoginPages(onLoggedIn, openUrl, onCancel, onTunnel, onFriendInvite)
}
