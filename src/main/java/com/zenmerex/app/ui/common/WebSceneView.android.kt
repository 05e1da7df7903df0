package com.zenmerex.app.ui.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.DialogSystemBars
import com.zenmerex.app.ui.files.fullScreenDialogProperties

import java.io.File

import kotlinx.serialization.json.JsonElement

private const val PAGE_ORIGIN = "https://page.zenmerex.invalid/"

// Base origin for pages shown in the in-app full-page viewer.
private const val FULL_PAGE_ORIGIN = "https://open.zenmerex.invalid/"

@Composable
fun rememberWebScene(
    url: String,
    background: Color,
    onMessage: (method: String, params: JsonElement?) -> Unit,
    cursor: (Int, Int) -> String?,
): WebSceneView? {
    val context = LocalContext.current
    // rememberUpdatedState keeps the latest onMessage behind one view; the view is
    // rebuilt only when the url changes.
    val bridge = rememberUpdatedState(onMessage)
    // `background` and `context` are read only when the view is built; changing them alone does
    // not rebuild it.
    val view = remember(url) {
        // If construction throws, the failure is logged and the caller gets null instead of a
        // crash.
        runCatching { AndroidWebSceneView(context, url, background, bridge) }
            .onFailure { AppLog.w("WebScene", "no web view: ${it.message}") }
            .getOrNull()
    }
    DisposableEffect(view) {
        // This also runs when `url` changes, so the replaced view is destroyed before the new one
        // is used.
        onDispose { view?.destroy() }
    }
    return view
}

@Composable
fun rememberHtmlPage(file: File, background: Color): WebSceneView? {
    val context = LocalContext.current
    // Keyed by path and size, so a file rewritten in place still rebuilds the view.
    val view = remember(file.path, file.length()) {
        runCatching { AndroidHtmlPageView(context, file, background) }
            .onFailure { AppLog.w("HtmlPage", "no web view: ${it.message}") }
            .getOrNull()
    }
    DisposableEffect(view) {
        onDispose { view?.destroy() }
    }
    return view
}

@Composable
fun rememberOpenInBrowser(): (File) -> Boolean {
    val context = LocalContext.current
    // A file that no app could be opened for is shown in the in-app full page instead.
    val inApp = remember { mutableStateOf<File?>(null) }
    inApp.value?.let { pending ->
        FullPage(file = pending, onClose = { inApp.value = null })
    }
    return remember(context) {
        { file ->
            val opened = runCatching {
                val intent = browserChooser(context) { PageLender.lend(file) }
                if (intent == null) {
                    false
                } else {
                    context.startActivity(intent)
                    true
                }
            }.onFailure { AppLog.w("HtmlPage", "no browser opened: ${it.message}") }
                .getOrDefault(false)
            // A null chooser and a thrown exception both end here, so either case falls back to
            // the in-app view.
            if (!opened) inApp.value = file
            // The file always counts as handled.
            true
        }
    }
}

/**
 * A chooser over the dedicated browsers and the other apps that open `text/html`, or null
 * when nothing on the device can open the page. The page is lent only after handlers were
 * found.
 */
private fun browserChooser(context: Context, lend: () -> Uri): Intent? {
    val pm = context.packageManager
    // Handlers are probed with a placeholder http URL.
    val probe = Uri.parse("http://127.0.0.1/")
    val dedicated = queryBrowserPackages(pm, viewIntent(probe, null))
    // Apps found only through the typed query are kept apart from the untyped ones, because
    // `openIntent` must send them the same typed intent they matched.
    val rendering = queryBrowserPackages(pm, viewIntent(probe, "text/html")).filter { it !in dedicated }
    if (dedicated.isEmpty() && rendering.isEmpty()) return null
    // The default browser, if it is one of the dedicated browsers.
    val defaultPkg = pm.resolveActivity(viewIntent(probe, null), PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName
        ?.takeIf { it in dedicated }
    val lent = lend()
    val viewFile = openIntent(dedicated, lent, if (dedicated.isEmpty()) rendering.first() else null)
    // With a default browser the other dedicated browsers are offered as extra targets.
    val initial = buildList {
        // The default browser is left out of the extras, so only the other dedicated browsers are
        // added.
        defaultPkg?.let { d -> addAll(dedicated.filter { it != d }) }
        // `rendering` already excludes the dedicated browsers. When dedicated browsers exist,
        // every rendering app is an extra target; otherwise the first one is the main target and
        // is skipped here.
        addAll(if (dedicated.isNotEmpty()) rendering else rendering.drop(1))
    }
    val chooser = Intent.createChooser(viewFile, "Открыть с помощью")
    if (initial.isNotEmpty()) {
        chooser.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            initial.map { openIntent(dedicated, lent, it) }.toTypedArray<Parcelable>(),
        )
    }
    // The context may not be an Activity, so the chooser is started in a new task.
    return chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/** A browsable VIEW intent for [uri], typed as [type] when one is given. */
private fun viewIntent(uri: Uri, type: String?): Intent =
    Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).let {
        if (type == null) it.setData(uri) else it.setDataAndType(uri, type)
    }

private fun queryBrowserPackages(pm: PackageManager, intent: Intent): List<String> =
    pm.queryIntentActivities(intent, PackageManager.MATCH_ALL).map { it.activityInfo.packageName }.distinct()

/**
 * Opens [uri], pinned to [packageName] when given; apps outside the dedicated browsers get
 * the URI typed as `text/html`.
 */
private fun openIntent(dedicated: List<String>, uri: Uri, packageName: String?): Intent =
    (if (packageName != null && packageName !in dedicated) {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html")
    } else {
        Intent(Intent.ACTION_VIEW, uri)
    }).addCategory(Intent.CATEGORY_BROWSABLE).also {
        if (packageName != null) it.setPackage(packageName)
    }

/**
 * Shows the file's HTML in a full-screen in-app dialog with a close button.
 */
@Composable
private fun FullPage(file: File, onClose: () -> Unit) {
    val html = remember(file) { runCatching { file.readText() }.getOrNull() } ?: run {
        // Unreadable file: close right away.
        LaunchedEffect(file) { onClose() }
        // The return skips the dialog until `onClose` clears the pending file.
        return
    }
    Dialog(onDismissRequest = onClose, properties = fullScreenDialogProperties()) {
        // System bar icons follow the brightness of the surface.
        val assumedDark = MaterialTheme.colorScheme.surface.luminance() > 0.5f
        DialogSystemBars(assumedDark)
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircleButton(icon = Icons.Outlined.Close, contentDescription = "Закрыть", onClick = onClose)
                    Text(
                        text = file.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // No access to local files or content providers, no popup windows.
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.setSupportMultipleWindows(false)
                            // Wide pages start zoomed out to fit; pinch zoom is available.
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.loadWithOverviewMode = true
                            settings.useWideViewPort = true
                            webViewClient = object : WebViewClient() {
                                // Main-frame http(s) links open in an external app; no
                                // navigation happens inside this view.
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                    val url = request.url
                                    if (request.isForMainFrame && (url.scheme == "https" || url.scheme == "http")) {
                                        runCatching {
                                            ctx.startActivity(
                                                Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            )
                                        }
                                    }
                                    // Returning true cancels every load, including subframes and
                                    // non-http schemes, which are dropped silently. A failed
                                    // external launch is ignored.
                                    return true
                                }
                            }
                            // Relative URLs in the page resolve against `FULL_PAGE_ORIGIN`, and
                            // those loads are cancelled by the client above. `.invalid` is a
                            // reserved domain that never resolves.
                            loadDataWithBaseURL(FULL_PAGE_ORIGIN, html, "text/html", "utf-8", null)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.destroy() },
                )
            }
        }
    }
}
