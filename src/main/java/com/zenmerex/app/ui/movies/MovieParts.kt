package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.zenmerex.app.core.movies.Critic
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.KinopoiskRating
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.movies.WikiFacts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.RoundActionItem
import com.zenmerex.app.ui.common.RoundActions
import com.zenmerex.app.ui.common.ShortWordsText
import com.zenmerex.app.ui.common.WholeWordsText
import com.zenmerex.app.ui.common.WebImage
import com.zenmerex.app.ui.common.cardShadow
import com.zenmerex.app.ui.common.fieldColor
import com.zenmerex.app.ui.common.pageColor

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs

/** Варианты отметки в порядке кнопок: Пропустить, Не уверен, Просмотрено, Пересмотреть, Хочу. */
private val ANSWERS: List<MovieStatus> = listOf(
  MovieStatus.Skip, MovieStatus.Unsure, MovieStatus.Watched, MovieStatus.Rewatch, MovieStatus.Want,
)

/** Боковые поля имени на плитке без постера. */
val POSTER_NAME_PAD = 8.dp

/**
 * Факты карточки фильма: Вики, КиноПоиск, флаг загрузки Вики. При [load] = false ничего не
 * грузит ни из Вики, ни из КиноПоиска.
 */
@Composable
fun rememberFilmFacts(film: FoundMovie, client: HappierClient, load: Boolean = true): FilmFacts {
  // Без ссылок на Вики ждать нечего — флаг загрузки сразу снят
  val hasWiki = film.ruWiki != null || film.enWiki != null
  // The remember keys reset the cached facts and the loading flag whenever the film's wiki
  // identity changes, so one film's data is never shown for the next.
  var wiki by remember(film.wikidata, film.ruWiki, film.enWiki) { mutableStateOf<WikiFacts?>(null) }
  var wikiForming by remember(film.wikidata, film.ruWiki, film.enWiki) { mutableStateOf(hasWiki) }
  var kp by remember(film.kinopoiskId) { mutableStateOf<KinopoiskRating?>(null) }
  val kpOn by client.movieCatalog.kinopoiskRating.collectAsState()
  // With load false no effect is started, so wiki and kp stay null and the returned loading flag
  // is false.
  if (load) {
    // A failed or missing lookup leaves wiki null, but wikiForming is still cleared, so the
    // loading flag never stays on after the effect finishes.
    LaunchedEffect(film.wikidata, film.ruWiki, film.enWiki) {
      wiki = runCatching { client.wikiSummaries.get(film) }.getOrNull()
      wikiForming = false
    }
    // Keyed on kpOn too, so switching the rating back on fetches it again. While it is off, kp is
    // reset to null and no request is made.
    LaunchedEffect(film.kinopoiskId, kpOn) {
      kp = film.kinopoiskId?.let {
        if (kpOn) runCatching { client.kinopoiskRatings.get(it) }.getOrNull() else null
      }
    }
  }
  // Рейтинг выключен — значок сразу пропадает
  return FilmFacts(wiki, if (kpOn) kp else null, wikiForming && load)
}

/** Только открытка из Вики, без рейтингов. */
@Composable
fun rememberCover(film: FoundMovie?, client: HappierClient): WikiFacts? {
  var wiki by remember(film?.wikidata, film?.ruWiki, film?.enWiki) { mutableStateOf<WikiFacts?>(null) }
  LaunchedEffect(film?.wikidata, film?.ruWiki, film?.enWiki) {
    // A null film clears the cover and requests nothing.
    wiki = film?.let { runCatching { client.wikiSummaries.get(it) }.getOrNull() }
  }
  return wiki
}

/** Колонка шириной не больше 760 dp. */
fun Modifier.readable(): Modifier = widthIn(max = 760.dp).fillMaxWidth()

/**
 * Постер фильма из Вики. Пока картинки нет — подложка [blank] со значком киноленты размера
 * [sign] цвета [signTint].
 */
@Composable fun Poster(
  facts: WikiFacts?,
  title: String,
  modifier: Modifier,
  shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(12.dp),
  sign: Dp = 28.dp,
  blank: Color = com.zenmerex.app.ui.common.fieldColor(),
  signTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
  Box(
    modifier.clip(shape).background(blank),
    contentAlignment = Alignment.Center,
  ) {
    // Every image request sends a fixed User-Agent header that names the app. The content lambda
    // is shown while there is no image.
    WebImage(
      facts?.imageUrl, title, Modifier.fillMaxSize(),
      headers = mapOf("User-Agent" to "ZenmeRex/1.0 (https://app.example; dev@app.example) Films"),
      contentScale = ContentScale.Crop,
    ) {
      Icon(Icons.Outlined.Movie, null, Modifier.size(sign), tint = signTint)
    }
  }
}

/** Значок отметки. */
fun statusIcon(status: MovieStatus): ImageVector = when (status) {
  // The when has no else and is exhaustive over MovieStatus, so a new status will not compile
  // until it gets an icon here and a hue in statusHue.
  MovieStatus.Want -> Icons.Outlined.Favorite
  MovieStatus.Watched -> Icons.Outlined.Check
  MovieStatus.Rewatch -> Icons.Outlined.Replay
  MovieStatus.Unsure -> Icons.AutoMirrored.Outlined.HelpOutline
  MovieStatus.Skip -> Icons.Outlined.Close
}

/**
 * Варианты отметки — полосой круглых кнопок: касание сразу передаёт отметку в [onPick].
 * При [choice] выбранная отметка [selected] подсвечена.
 */
@Composable
fun StatusButtons(
  selected: MovieStatus?,
  onPick: (MovieStatus) -> Unit,
  modifier: Modifier = Modifier,
  choice: Boolean = true,
) {
  RoundActions(
    buttons = ANSWERS.map {
      RoundActionItem(
        title = it.title,
        icon = statusIcon(it),
        onClick = { onPick(it) },
        // Без выбора — null: кнопки не показывают выделения вовсе
        selected = if (choice) it == selected else null,
        hue = statusHue(it),
      )
    },
    modifier = modifier,
  )
}

/** Цвет кнопки отметки. */
fun statusHue(status: MovieStatus): Hue = when (status) {
  MovieStatus.Want -> Hue.Pink; MovieStatus.Watched -> Hue.Green
  MovieStatus.Rewatch -> Hue.Blue; MovieStatus.Unsure -> Hue.Amber; MovieStatus.Skip -> Hue.Grey
}

/**
 * Строка фильма: слева маленький постер, посередине имя в две строки, под ним [sub] и первая
 * непустая строка [note], справа слот [trailing].
 */
@Composable
fun FilmRow(
  title: String,
  sub: String?,
  note: String?,
  onClick: () -> Unit,
  cover: WikiFacts? = null,
  trailing: @Composable () -> Unit = {},
) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(role = Role.Button, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // 40×56 dp is a 2:3 poster. FilmRowSkeleton uses the same size and paddings, so rows do not
    // shift when the data arrives.
    Poster(cover, title, Modifier.size(40.dp, 56.dp), RoundedCornerShape(8.dp), 22.dp)
    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
      // Имя — целыми словами, в две строки
      WholeWordsText(
        title,
        MaterialTheme.typography.bodyLarge,
        MaterialTheme.colorScheme.onSurface,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // An empty sub is skipped as well as a null one, so no blank line takes up height.
      if (!sub.isNullOrEmpty()) {
        AppText(
          sub,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      // Only the first non-blank line of note is shown, trimmed. A note made only of blank lines
      // shows nothing.
      note?.lineSequence()?.firstOrNull { it.isNotBlank() }?.let { toldLine ->
        AppText(
          toldLine.trim(),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    trailing()
  }
}

/** Отметка (когда на полке их несколько и она не полочная) · год · дата просмотра по-русски. */
fun MovieItem.line(shelf: MovieShelf?): String = listOfNotNull(
  state.title.takeIf { shelf != null && shelf.statuses.size > 1 && state != shelf.status },
  year?.toString(),
  dayWords(watched),
).joinToString(" · ")

/** Год · сериал · режиссёр. */
fun FoundMovie.line(): String = listOfNotNull(
  year?.toString(),
  if (series) "сериал" else null,
  director,
).joinToString(" · ")

/** Заготовка строки той же структуры, что [FilmRow], без слота справа — пока идёт загрузка. */
@Composable
fun FilmRowSkeleton() {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.size(40.dp, 56.dp).clip(RoundedCornerShape(8.dp)).background(com.zenmerex.app.ui.common.fieldColor()))
    Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Box(Modifier.fillMaxWidth(0.7f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(com.zenmerex.app.ui.common.fieldColor()))
      Box(Modifier.fillMaxWidth(0.4f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(com.zenmerex.app.ui.common.fieldColor()))
    }
  }
}

/**
 * Веер постеров: каждая карта сдвинута на [shift] от соседней, крайние опущены и повёрнуты
 * в стороны на [tilt] градусов за шаг, центральная стоит ровно. Размер контейнера — ровно по
 * всем картам.
 */
@Composable
fun PosterFan(
  covers: List<Pair<WikiFacts?, String>>,
  width: Dp,
  height: Dp,
  modifier: Modifier = Modifier,
  shift: Dp = width * 0.45f, // соседние карты частично перекрываются
  tilt: Float = 8f,          // градусов за шаг от середины
  sign: Dp = 20.dp,
  blank: Color = com.zenmerex.app.ui.common.fieldColor(),
  signTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
  // An empty list lays out nothing, not even the container.
  if (covers.isEmpty()) return
  val center = (covers.size - 1).toFloat()
  // Width is the first card plus one shift per extra card plus 4 dp on each side, matching the +4
  // dp x offset. With width 100 dp, shift 45 dp and 3 covers that is 198 dp. The extra 12 dp of
  // height equals the drop of the outermost cards in a five-card fan (6 dp × 2). Rotation does not
  // change layout size, so tilted corners are not part of this box.
  Box(
    modifier.size(width = width + shift * (covers.size - 1) + 8.dp, height = height + 12.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    for ((i, p) in covers.withIndex()) {
      // offset runs from −center/2 to +center/2: with 3 covers center is 2, so offsets are −1, 0
      // and 1, giving rotations of −8°, 0° and 8° and drops of 6, 0 and 6 dp. With 4 covers the
      // offsets are −1.5, −0.5, 0.5 and 1.5.
      val offset = i - center / 2f // −1.., +.. от середины
      Poster(
        facts = p.first,
        title = p.second,
        modifier = Modifier
          .offset(x = shift * i + 4.dp, y = 6.dp * abs(offset))
          .size(width, height)
          .rotate(offset * tilt)
          .cardShadow(RoundedCornerShape(0.14f * width)),
        shape = RoundedCornerShape(0.14f * width),
        sign = sign,
        blank = blank,
        signTint = signTint,
      )
    }
  }
}

/** Открытки и имена фильмов для веера; без каталога открыток нет. */
@Composable
fun rememberCovers(films: List<MovieItem>, catalog: LoadedCatalog?, client: HappierClient): List<Pair<WikiFacts?, String>> =
  films.map { item ->
    key(item.id) {
      // key(item.id) ties each remembered cover to its item, not to its position, so reordering
      // films does not swap covers. With a null catalog, found is null and no lookup is made.
      val found = remember(item, catalog) { catalog?.let { MovieDeck.described(item, it) } }
      rememberCover(found, client) to item.title
    }
  }

/**
 * Плитка полки: постер, а без картинки — значок и имя на подложке [fieldColor]. При [rating]
 * в углу бейдж «★ N».
 */
@Composable
fun PosterCell(
  title: String,
  cover: WikiFacts?,
  rating: Int?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val shape = RoundedCornerShape(16.dp)
  // Empty when there is no rating, so the description is then just the title.
  val ratingText = rating?.let { ", оценка $it из 10" }.orEmpty()
  Box(
    modifier
      .aspectRatio(2f / 3f)
      .cardShadow(shape)
      .clip(shape)
      .clickable(onClickLabel = title, role = Role.Button) { onClick() }
      // Для TalkBack — имя и оценка одной фразой
      .semantics(mergeDescendants = false) { contentDescription = title + ratingText },
    contentAlignment = Alignment.TopStart,
  ) {
    // A null cover and a cover without an image both take this branch.
    if (cover?.imageUrl == null) {
      Column(
        Modifier.fillMaxSize().background(com.zenmerex.app.ui.common.fieldColor())
          .padding(
            start = POSTER_NAME_PAD,
            top = if (rating != null) 40.dp else 10.dp, // место под бейдж, если он есть
            end = POSTER_NAME_PAD,
            bottom = 10.dp,
          ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
      ) {
        Icon(
          Icons.Outlined.Movie, null, Modifier.size(28.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ShortWordsText(
          title, posterNameStyle(), MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 3,
        )
      }
    } else {
      Poster(cover, title, Modifier.fillMaxSize(), shape, sign = 32.dp)
    }
    // The badge is declared after the poster, so the Box draws it on top.
    if (rating != null) {
      Row(
        Modifier
          .padding(6.dp)
          .clip(RoundedCornerShape(10.dp))
          .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f))
          .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AppText(
          "★ $rating",
          style = MaterialTheme.typography.labelLarge,
          fontWeight = FontWeight.Bold,
          color = androidx.compose.ui.graphics.Color.White,
        )
      }
    }
  }
}

/** Начертание имени на плитке без постера: полужирное, по центру. */
@Composable
fun posterNameStyle(): TextStyle = MaterialTheme.typography.labelLarge.copy(
  fontWeight = FontWeight.SemiBold,
  textAlign = TextAlign.Center,
)

/**
 * Оценка 1–10 рядом плашек на всю ширину. Касание по выбранной оценке снимает её
 * ([onMark] получает null).
 */
@Composable
fun MarkPills(mark: Int?, onMark: (Int?) -> Unit, modifier: Modifier = Modifier) {
  Row(
    modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Ten pills with equal weight share the row width evenly.
    for (n in 1..10) {
      val masked = mark == n
      Box(
        Modifier
          .weight(1f)
          .heightIn(min = 40.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(if (masked) MaterialTheme.colorScheme.primary else pageColor())
          .clickable(role = Role.Button, onClick = { onMark(n.takeUnless { masked }) })
          // TalkBack: выбрана ли оценка и как её убрать
          .semantics(mergeDescendants = false) {
            selected = masked
            contentDescription = "Оценка $n из 10" +
              if (masked) ", нажмите, чтобы убрать" else ""
          },
        contentAlignment = Alignment.Center,
      ) {
        // softWrap is off so "10" never breaks across lines in a narrow pill.
        AppText(
          n.toString(),
          style = MaterialTheme.typography.titleSmall,
          fontWeight = FontWeight.SemiBold,
          color = if (masked) MaterialTheme.colorScheme.onPrimary
          else MaterialTheme.colorScheme.onSurfaceVariant,
          softWrap = false,
          maxLines = 1,
        )
      }
    }
  }
}

/** Оценка звездой: «★ N». */
@Composable
fun RatingStar(rating: Int) {
  AppText(
    "★ $rating",
    Modifier
      .padding(start = 8.dp)
      .semantics(mergeDescendants = false) { contentDescription = "Оценка $rating из 10" },
    style = MaterialTheme.typography.titleMedium,
    fontWeight = FontWeight.SemiBold,
    softWrap = false,
    maxLines = 1,
  )
}

/** Оценка кружком с цифрой на цвете `primary`. */
@Composable
fun RatingMark(rating: Int) {
  Box(
    Modifier
      .heightIn(min = 32.dp)
      .widthIn(min = 32.dp)
      .clip(RoundedCornerShape(16.dp))
      .background(MaterialTheme.colorScheme.primary)
      // TalkBack читает «Оценка N из 10», а не голую цифру
      .semantics(mergeDescendants = false) { contentDescription = "Оценка $rating из 10" },
    contentAlignment = Alignment.Center,
  ) {
    AppText(
      rating.toString(),
      Modifier.padding(horizontal = 8.dp),
      style = MaterialTheme.typography.titleSmall,
      fontWeight = FontWeight.SemiBold,
      color = MaterialTheme.colorScheme.onPrimary,
    )
  }
}

/**
 * Число со словом «фильм» в нужной форме: 1 фильм, 2 фильма, 5 фильмов; при окончании на
 * 11–14 — всегда «фильмов».
 */
fun films(n: Int): String {
  // Examples: 21 → «21 фильм», 22 → «22 фильма», 111 and 112 → «фильмов». Kotlin's % keeps the
  // sign, so every negative n ends in «фильмов».
  val tail = n % 100
  val word = when {
    tail in 11..14 -> "фильмов"
    n % 10 == 1 -> "фильм"
    n % 10 in 2..4 -> "фильма"
    else -> "фильмов"
  }
  return "$n $word"
}

/** Дата «2024-03-18» → «18 марта 2024»; если не разбирается — исходная строка. */
fun dayWords(day: String?): String? =
  day?.let { runCatching { LocalDate.parse(it).format(DAY) }.getOrDefault(it) }

/**
 * In the Russian locale, MMMM gives the month in genitive form («марта»), which is what a
 * day-month-year phrase needs. LocalDate.parse accepts only ISO yyyy-MM-dd, so dayWords returns
 * any other text unchanged.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/** Оценка критика с датой: «95 · на 12.02.2026»; без даты в формате ГГГГ-ММ-ДД — только оценка. */
fun criticScore(c: Critic): String {
  // matchEntire needs the whole day string to be three digit groups. The digits are only reordered
  // to DD.MM.YYYY, not checked as a date, so "2026-13-40" becomes "40.13.2026".
  val date = Regex("(\\d{4})-(\\d{2})-(\\d{2})").matchEntire(c.day)
    ?.let { " · на ${it.groupValues[3]}.${it.groupValues[2]}.${it.groupValues[1]}" }
    .orEmpty()
  // With no match, date is empty and only the score is returned.
  return c.score + date
}
