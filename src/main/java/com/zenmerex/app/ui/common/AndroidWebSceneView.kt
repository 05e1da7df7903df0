package com.zenmerex.app.ui.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.jsonOf
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.JsonElement

/**
 * Android-версия [WebSceneView] — на системном `android.webkit.WebView`. `Content(modifier)` кладёт
 * `WebView` в композицию через [AndroidView], `run(script)` зовёт `evaluateJavascript`, а JS->Kotlin
 * сообщения приходят через `@JavascriptInterface`, который выполняется не на main-потоке,
 * поэтому обработчик вызываем в main. Ассеты сцены отдаются из assets приложения через
 * `shouldInterceptRequest`; всё, что [WebScene.assetFor] не распознаёт, получает 404.
 */
internal class AndroidWebSceneView(
    context: Context,
    url: String,
    background: Color,
    private val listener: State<(String, JsonElement) -> Unit>,
) : WebSceneView {

    override val pointer = ScenePointer.Touch

    private val main = Handler(Looper.getMainLooper())

    /**
     * The tag uses the first path segment of the scene asset, or "?" when the URL is not a scene
     * asset.
     */
    private val logTag = "WebScene/${WebScene.assetFor(url)?.substringBefore('/') ?: "?"}"

    /** Вызываем обработчик в main-потоке. Безопасно на любом потоке. */
    private fun deliver(method: String, payload: JsonElement): Boolean =
        main.post { listener.value.invoke(method, payload) }

    private val web: WebView = WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setBackgroundColor(background.toArgb())
        setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        // File and content URIs stay off, so scene assets reach the page only through
        // shouldInterceptRequest below.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        addJavascriptInterface(object {
            @JavascriptInterface
            fun post(json: String) {
                // Messages that parseMessage rejects are dropped without logging or delivery.
                val (method, payload) = WebScene.parseMessage(json) ?: return
                // Ошибки страницы логируем здесь, на границе сцены, с полным сообщением.
                if (method == "onError") AppLog.w(logTag, "page: $json")
                deliver(method, payload)
            }
        }, "ZenmeRexScene")
        // Сообщения консоли страницы — в лог сцены: ошибки и предупреждения как w, остальное как i.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                val text = "console ${m.messageLevel()}: ${m.message()} (${m.sourceId()?.substringAfterLast('/')}:${m.lineNumber()})"
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR || m.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    AppLog.w(logTag, text)
                } else {
                    AppLog.i(logTag, text)
                }
                // Returning true marks the message as handled, so WebView does not log it again
                // itself.
                return true
            }
        }
        // Если процесс рендера умирает, WebView молчит — сообщаем сцене через onError
        // и возвращаем true, чтобы не уронить приложение.
        webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                AppLog.w(logTag, "render process gone, crashed=${detail.didCrash()}")
                deliver("onError", jsonOf("message" to "WebView перезапустился — откройте страницу заново"))
                return true
            }
            // Отдаём ассеты сцены из assets приложения; остальное — пустой ответ 404.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
                val asset = WebScene.assetFor(request.url.toString())
                if (asset != null) {
                    // An asset path missing from assets falls through to the 404 below instead of
                    // throwing.
                    val stream = runCatching { context.assets.open(asset) }.getOrNull()
                    if (stream != null)
                        // A charset is set only for text types; binary assets get null.
                        return WebResourceResponse(WebScene.mimeOf(asset), if (WebScene.isText(asset)) "utf-8" else null, stream)
                }
                return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
        }
        // This stops parent scroll containers from taking over drags that start on the page;
        // returning false still lets the WebView handle the touch itself.
        setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
        loadUrl(url)
    }

    @Composable
    override fun Content(modifier: Modifier) {
        // The factory hands back the single WebView built with this object, so recomposition never
        // recreates it or reloads the page.
        AndroidView(factory = { web }, modifier = modifier)
    }

    override fun run(script: String) {
        web.evaluateJavascript(script, null)
    }

    fun destroy() {
        // The bridge is detached first, then the WebView is released; the object is unusable after
        // destroy.
        web.removeJavascriptInterface("ZenmeRexScene")
        web.destroy()
    }
}
