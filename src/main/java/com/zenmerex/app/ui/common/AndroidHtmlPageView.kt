package com.zenmerex.app.ui.common

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/**
 * A local HTML file on the system WebView, as a [WebSceneView]: the page reads the files beside it
 * and runs its scripts; nothing talks back to the app.
 */
internal class AndroidHtmlPageView(context: Context, file: File, background: Color) : WebSceneView {

    override val pointer = ScenePointer.Touch

    private val web: WebView = WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(background.toArgb())
        settings.javaScriptEnabled = true
        // Only this file and the ones beside it: the page is a file:// document.
        settings.allowFileAccess = true
        settings.allowContentAccess = false
        setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
        loadUrl(Uri.fromFile(file).toString())
    }

    @Composable
    override fun Content(modifier: Modifier) {
        AndroidView(factory = { web }, modifier = modifier)
    }

    override fun run(script: String) {
        web.evaluateJavascript(script, null)
    }

    fun destroy() {
        web.destroy()
    }
}
