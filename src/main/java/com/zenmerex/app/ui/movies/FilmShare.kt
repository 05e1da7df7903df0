/*
 * Shows film links in chat bubbles and offers a sheet for sharing a film to chats. Message text is
 * scanned for film links, and each link becomes a bubble attachment. FilmBubbleRow draws one of
 * these as a poster-and-title row, which opens the film only when the composition provides
 * LocalFilmCards. FilmShareSheet wraps the film in a one-item forwarded message and passes it to
 * ForwardSheet with its own sender, which routes each chat to a direct person send, the ambient
 * forwarder or a failure outcome. Both screens fetch poster facts through rememberFilmFacts.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ForwardMany
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.ForwardSheet
import com.zenmerex.app.ui.chat.LocalForwarder
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.people.forwardToPerson
import kotlinx.coroutines.CoroutineScope

/**
 * Сеть и открытие карточки фильма для пузырей. Вне приложения null, и пузырь
 * оставляет текст как есть.
 */
val LocalFilmCards: ProvidableCompositionLocal<FilmCards?> = staticCompositionLocalOf { null }

/**
 * Фильм по ссылке: запись из кэша каталога по wikidata, если она там есть, иначе
 * то, что несёт сама ссылка.
 */
@Composable
private fun rememberLinkedFilm(link: FilmLinks.Link, client: HappierClient?): FoundMovie =
    remember(link, client) {
        // Any null in the chain (no client, catalog, cache or entry for the id) falls back to the
        // link's own film. The value is remembered on link and client, so a cache that fills later
        // is not picked up until one of them changes.
        link.wikidata
            ?.let { id -> client?.movieCatalog?.cached()?.film(id) ?: link.film() }
            ?: link.film()
    }

/** Ссылки на фильмы в тексте как вложения пузыря. */
@Composable
fun rememberFilmCards(text: String?): List<BubbleAttachment> =
    remember(text) { FilmLinks.find(text.orEmpty()).map(BubbleAttachment::Film) }

/**
 * Фильм блоком вместо строки текста: постер, имя, строка Год/жанр.
 */
@Composable
fun FilmBubbleRow(
    link: FilmLinks.Link,
    ink: Color,
    meta: (@Composable () -> Unit)?,
    last: Boolean,
) {
    // Outside the app this is null: the row still shows title and line, but gets no click handler
    // and no poster facts.
    val cards = LocalFilmCards.current
    val film = rememberLinkedFilm(link, cards?.client)
    val facts = cards?.let { rememberFilmFacts(film, it.client) }
    // Remembering the lambda on cards and link keeps its identity stable across recompositions, so
    // the clickable modifier is not rebuilt each time.
    val tap = cards?.let { c -> remember(c, link) { { c.open(link) } } }
    // The last row gets 6dp bottom padding instead of 4dp.
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (tap != null) {
                    Modifier.clickable(
                        onClickLabel = "Открыть в «Фильмах»",
                        role = Role.Button,
                        onClick = tap,
                    )
                } else {
                    Modifier
                },
            )
            .padding(
                start = 10.dp,
                top = 10.dp,
                end = 14.dp,
                bottom = if (last) 6.dp else 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Poster(
            facts?.facts,
            title = film.title,
            modifier = Modifier.size(44.dp, 64.dp),
            shape = RoundedCornerShape(8.dp),
            sign = 18.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column the width left after the poster and spacer, so long
        // titles ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            AppText(
                text = film.title,
                style = MaterialTheme.typography.bodyMedium,
                color = ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Empty parts are dropped, so a film with an empty line() shows just "Фильмы", and
                // otherwise shows its line followed by " · Фильмы".
                val line = listOf(film.line(), "Фильмы").filter { it.isNotEmpty() }.joinToString(" · ")
                // With fill = false the text shrinks to leave room for meta but does not stretch,
                // so meta stays right after it.
                AppText(
                    text = line,
                    style = MaterialTheme.typography.labelSmall,
                    color = ink.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (meta != null) {
                    Spacer(Modifier.width(8.dp))
                    meta()
                }
            }
        }
    }
}

/**
 * Лист пересылки фильма: карточка фильма сверху, ниже общий выбор чатов; фильм
 * уходит сообщением со ссылкой.
 */
@Composable
fun FilmShareSheet(
    client: HappierClient,
    film: FoundMovie,
    scope: CoroutineScope,
    onSent: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val link = remember(film) { FilmLinks.of(film) }
    // The origin has no source session and holds one message marked as the user's own, whose text
    // is the film link message.
    val origin: ForwardRef = remember(link) {
        ForwardRef(
            fromSessionId = null,
            fromTitle = "Фильмы",
            items = listOf(
                ForwardedMessage("Вы", FilmLinks.message(link), mine = true),
            ),
        )
    }
    // This may be null when no forwarder is provided, and then only person chats can be reached.
    val forward = LocalForwarder.current
    // Чат с человеком получает фильм напрямую, остальное уходит через общий
    // пересыльщик; без него — отказ.
    val send: suspend (String, ForwardRef, String?, ForwardOptions) -> ForwardOutcome =
        remember(client, forward) {
            { sessionId, ref, appendix, options ->
                val info = client.sessions.value[sessionId]
                // The session is looked up in the current snapshot at send time. Person chats get
                // a direct send with a null appendix turned into an empty string, and options are
                // not passed on.
                if (info != null && People.isChat(info)) {
                    forwardToPerson(client, sessionId, ref, appendix.orEmpty(), true)
                } else if (forward != null) {
                    forward(sessionId, ref, appendix, options)
                } else {
                    // The first and last arguments are false, and the text explains why the chat
                    // was skipped.
                    ForwardOutcome(
                        false,
                        "Не отправлено: этот чат отсюда недоступен",
                        false,
                    )
                }
            }
        }
    // Сведения о фильме для постера.
    val facts = rememberFilmFacts(film, client)
    // This card is handed to ForwardSheet as its header, above the chat picker.
    val art = @Composable {
        CardSurface(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(
                Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Poster(
                    facts.facts,
                    title = film.title,
                    modifier = Modifier.size(52.dp, 76.dp),
                    shape = RoundedCornerShape(10.dp),
                    sign = 20.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    AppText(
                        text = film.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The year/genre line is drawn only when non-empty, so the card may show just
                    // the title.
                    film.line().takeIf(String::isNotEmpty)?.let { line ->
                        AppText(
                            text = line,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
    // When any chat fails, the summary is computed but neither callback runs, leaving the sheet
    // open.
    val result = remember(onSent, onDismiss) {
        { r: ForwardMany.Result ->
            val summary = r.summary()
            // Лист закрывается, только если фильм дошёл во все выбранные чаты.
            if (r.failed.isEmpty()) {
                onSent(summary.text)
                // onSent receives the summary text before the sheet is dismissed.
                onDismiss()
            }
        }
    }
    // ForwardSheet gets the custom send as its forwarder and the result handler as onResult, so
    // both routing and closing are decided by the code above.
    ForwardSheet(
        client = client,
        appendix = null,
        origin = origin,
        onDismiss = onDismiss,
        scope = scope,
        onResult = result,
        closeOnSuccess = true,
        forwarder = send,
        header = art,
    )
}
