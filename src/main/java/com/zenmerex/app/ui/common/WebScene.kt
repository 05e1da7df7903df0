package com.zenmerex.app.ui.common

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.platform.PlatformInfo

import java.net.URLEncoder

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * In-app WebGL scenes: bundled page assets are served on a fake HTTPS origin whose path is the
 * asset path (`scene.zenmerex.invalid`). Pure logic for host routing, MIME mapping, message
 * parsing and the JS-call builder.
 */
object WebScene {
    const val ORIGIN = "https://scene.zenmerex.invalid/"
    /** Host of [ORIGIN]; the invalid TLD never resolves. */
    const val HOST = "scene.zenmerex.invalid"
    val FOLDERS: List<String> = listOf("three", "avatar3d", "connectome3d")

    /** The bundled asset files. */
    val FILES: List<String> = listOf(
        "three/three.min.js",
        "avatar3d/index.html", "avatar3d/viewer.min.js", "avatar3d/models/coral.glb",
        "connectome3d/index.html", "connectome3d/scene.min.js",
    )

    /** `…/folder/index.html?k=v&…&v=<app version>`; params with a null value are left out. */
    fun pageUrl(folder: String, params: List<Pair<String, String?>> = emptyList()): String {
        // Null values are dropped here, which makes the v!! below safe; "v" always comes last, so
        // the query is never empty.
        val q = (params.filter { it.second != null } + ("v" to PlatformInfo.versionName))
            .joinToString("&", "?") { (k, v) ->
                "$k=${URLEncoder.encode(v!!, "UTF-8")}"
            }
        // Example: ("avatar3d", ["a" to "x y", "b" to null]) gives ORIGIN +
        // "avatar3d/index.html?a=x+y&v=<version>".
        return "$ORIGIN$folder/index.html$q"
    }

    /** Asset path for an intercepted URL, or null when it must NOT be served (leave it alone). */
    fun assetFor(url: String): String? {
        if (!url.startsWith(ORIGIN)) return null
        // Query and fragment are ignored, e.g. "three/three.min.js?x#y" maps to
        // "three/three.min.js".
        val p = url.removePrefix(ORIGIN).substringBefore('?').substringBefore('#')
        // Rejects path traversal and backslash separators.
        if (p.isEmpty() || p.contains("..") || p.contains('\\')) return null
        if (p.substringBefore('/') !in FOLDERS) return null
        // A bare folder name such as "three" has no slash and is not served.
        if ('/' !in p) return null // files only
        return p
    }

    /**
     * A path without a dot uses the whole path as its extension and falls back to octet-stream.
     */
    fun mimeOf(path: String): String = when (path.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"
        "js" -> "text/javascript"
        "glb" -> "model/gltf-binary"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    /** Whether the asset is a page or a script. */
    fun isText(path: String): Boolean = path.endsWith(".html") || path.endsWith(".js")

    /** A page→host message: `{method, payload}`. Anything malformed gives null. */
    fun parseMessage(json: String): Pair<String, JsonElement>? = try {
        val obj = HJson.parseToJsonElement(json)
        // A missing or non-string method gives null; payload is null when absent.
        getStr(obj["method"])?.let { it to (obj["payload"] ?: JsonNull) }
    } catch (_: Throwable) {
        null
    }

    /**
     * The native→page call string for the page's own `window.<obj>.<fn>` hook, guarded against
     * a missing object.
     */
    fun call(obj: String, fn: String, vararg args: JsonElement): String =
        "window.$obj&&window.$obj.$fn(${args.joinToString(",") { HJson.encodeToString(JsonElement.serializer(), it) }})"
}
