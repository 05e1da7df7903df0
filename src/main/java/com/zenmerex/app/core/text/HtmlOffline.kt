package com.zenmerex.app.core.text

/**
 * Запечатывает HTML-документ политикой CSP, чтобы открыть его офлайн.
 *
 * По умолчанию закрыто всё: сеть, скрипты, формы, фреймы, `<base>`.
 * Открыто только то, что нужно самой странице:
 *  - `img/media data: blob:` — встроенные картинки и медиа,
 *  - `style-src 'unsafe-inline'` — стили внутри страницы,
 *  - `font data:` — встроенные шрифты,
 *  - `form-action 'none'`, `frame-src 'none'`, `base-uri 'none'` — формы,
 *    фреймы и `<base>` запрещены.
 * `script` не разрешён.
 */
object HtmlOffline {

    /** CSP для документа. */
    const val POLICY =
        "default-src 'none'; img-src data: blob:; style-src 'unsafe-inline'; " +
            "font-src data:; media-src data: blob:; form-action 'none'; " +
            "frame-src 'none'; base-uri 'none'"

    private val HEAD = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val HTML = Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

    /** Вклеить CSP первым дочерним элементом `<head>`. */
    fun sealed(html: String): String {
        HEAD.find(html)?.let { m ->
            val at = m.range.last + 1
            return html.substring(0, at) + meta() + html.substring(at)
        }
        // `<head>` нет — создаём его сразу после `<html>`.
        HTML.find(html)?.let { m ->
            val at = m.range.last + 1
            return html.substring(0, at) + "<head>" + meta() + "</head>" + html.substring(at)
        }
        // Фрагмент без `<html>` и `<head>` оборачиваем в документ с кодировкой utf-8.
        val doc = "<!doctype html><html><head><meta charset=\"utf-8\">" + meta() + "</head><body>" +
            html + "</body></html>"
        // Строка начинается с doctype — ставим `<meta>` перед ней, остальное как было.
        return if (html.trimStart().startsWith("<!doctype", ignoreCase = true)) meta() + html else doc
    }

    private fun meta() = "<meta http-equiv=\"Content-Security-Policy\" content=\"$POLICY\">"
}
