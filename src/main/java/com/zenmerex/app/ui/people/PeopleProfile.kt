/*
 * Draws two profile pages that share one layout: a scrollable body under a collapsing profile
 * header, with a top bar drawn over it. SavedProfilePage shows the user's own "Saved" notes with
 * fixed texts and no contact. PersonProfilePage gathers live flows from HappierClient (cards,
 * settings, own card, sessions) and derives from them a key-change warning, whether the contact is
 * the user's own assistant, and a friend's claim that it is. Its actions (remove chat, block, link
 * assistant) go through confirm dialogs, then run in a coroutine that sets a shared busy flag and
 * an error text. While busy is set, the menu and action buttons are disabled.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.assistants.TeamContextsSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.games.PersonGamesBlock
import com.zenmerex.app.ui.theme.LocalAppTokens

import kotlinx.coroutines.launch

/** Страница своего «Избранного» — та же шапка профиля, что у друга, но без собеседника. */
@Composable
fun SavedProfilePage(
    onBack: () -> Unit,
    /** Обёртка секции медиа под шапкой. */
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)?,
    /** Бар сразу сплошной, не ждёт, пока шапка заедет под него. */
    tabsAtTop: Boolean = false,
    /** Страница в панели — без кнопки «Чат». */
    panel: Boolean = false,
) {
    // Back always returns through onBack; this page keeps no overlay of its own that would need to
    // catch back first.
    BackHandler(onBack = { onBack() })
    // Without app tokens the result is false, so the page falls back to the light variant.
    val dark = LocalAppTokens.current?.dark == true
    // The same tracker feeds the underBar modifier on the box, the profileHeader modifier on the
    // header, and the under() check below, so all three follow one scroll position.
    val scrolled = rememberProfileHeaderTrack()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .underBar(scrolled),
    ) {
      // Read from the BoxWithConstraints scope and passed as the header width, so the header is
      // laid out for the real available width rather than the screen width.
      val maxWidth = maxWidth
      // Used twice: as the body's top padding, so content starts below the bar, and as the
      // threshold for under().
      val barHeight = profileBarHeight()
      // Компакт — когда профильная шапка уже заехала под бар (границы наложились),
      // а не от фиксированной дистанции.
      val density = androidx.compose.ui.platform.LocalDensity.current
      // under() takes pixels while the bar height is in dp, so it is converted with the current
      // density; for example, 56 dp at density 3 gives 168 px.
      val underBar = scrolled.under(with(density) { barHeight.toPx() })
      // sharedMedia goes into the body's panel slot; when it is null, the body gets no media
      // wrapper.
      PeopleProfileBody(
          modifier = Modifier.fillMaxSize().clipToBounds(),
          panel = sharedMedia,
          topPadding = barHeight,
      ) {
        // Fixed title and id give a stable personTone colour; open = 0f and an empty onAvatar mean
        // this header never expands into a photo.
        ProfileHeader(
            modifier = Modifier.profileHeader(scrolled),
            width = maxWidth,
            name = "Избранное",
            status = "заметки для себя",
            tone = personTone("Избранное"),
            dark = dark,
            picture = null,
            initials = "Избранное",
            personId = "Избранное",
            open = 0f,
            onAvatar = {},
            buttons = listOfNotNull(
                if (!panel) HeaderButton("Чат", Icons.AutoMirrored.Outlined.Chat, onBack) else null,
            ),
            avatarContent = { Icon(Icons.Outlined.BookmarkBorder, contentDescription = null) },
        )
        // Gap between the header and the hint column.
        Spacer(Modifier.height(12.dp))
        Column(modifier = Modifier.padding(horizontal = 12.dp)) {
            PeopleHint(
                "Сюда можно переслать сообщение или отправить заметку себе. " +
                    "Видно только вам — на всех ваших устройствах.",
            )
            // Bottom spacing so the hint does not touch the end of the scroll area.
            Spacer(Modifier.height(4.dp))
        }
      }
      // Бар — над контентом, прозрачный, пока шапка не заехала под него.
      ProfileTopBar(
          name = "Избранное",
          subtitle = "заметки для себя",
          solid = tabsAtTop || !underBar,
          onBack = onBack,
          panel = panel,
          hasBack = true,
      )
    }
}

/** Страница профиля собеседника: шапка, предупреждение о смене ключа, ассистент,
 * меню с удалением чата и блокировкой. */
@Composable
fun PersonProfilePage(
    client: HappierClient,
    personId: String,
    name: String,
    handle: String?,
    sessionId: String,
    status: String,
    muted: Boolean,
    onMute: () -> Unit,
    onBack: () -> Unit,
    /** Вызывается после удачного удаления чата или блокировки. */
    onGone: () -> Unit,
    /** Открыть чат по id сессии; null — без строки «Открыть чат с …». */
    onOpenChat: ((String) -> Unit)? = null,
    /** Обёртка секции медиа под шапкой. */
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)? = null,
    /** Бар сразу сплошной, не ждёт, пока шапка заедет под него. */
    tabsAtTop: Boolean = false,
    /** Страница в панели — без кнопки «Чат». */
    panel: Boolean = false,
    /** Кнопка «Сыграть» в шапке, если задана. */
    onPlay: (() -> Unit)? = null,
) {
  // Scope tied to this composable; the jobs started by run() and link() are cancelled when the
  // page leaves composition.
  val scope = rememberCoroutineScope()
  var menu by remember { mutableStateOf(false) }
  // One flag for all actions: it disables the Verify button, the menu button, and taps on the
  // claim row, so two requests cannot overlap from the UI.
  var busy by remember { mutableStateOf(false) }
  // Holds the last failure text; each new action clears it before it starts.
  var error by remember { mutableStateOf<String?>(null) }
  var confirmBlock by remember { mutableStateOf(false) }
  var confirmRemove by remember { mutableStateOf(false) }
  // Opens AddFriendSheet; it is set from the Verify button on the key-change card.
  var addFriend by remember { mutableStateOf(false) }
  // Collected as state so any new card list recomposes the page and refreshes the remembered
  // values keyed on it.
  val cards by client.peopleCards.collectAsState()
  val settings by client.accountSettings.collectAsState()
  // Смена ключа пересчитывается при новых карточках или настройках.
  val keyChange = remember(cards, settings) { client.peopleKeyChanges()[personId] }
  val myCard by client.myPeopleCard.collectAsState()
  // The directory key may be null for an unknown person; isMyAssistant gets it as is, together
  // with the current settings.
  val isMine = remember(cards, settings, myCard) {
      People.isMyAssistant(
          settings,
          personId,
          client.peopleDirectory().keyOf[personId],
      )
  }
  var confirmClaim by remember { mutableStateOf(false) }
  var teamOpen by remember { mutableStateOf(false) }
  // Keyed on personId, so opening another person starts with no claim instead of showing the
  // previous one.
  var claim by remember(personId) { mutableStateOf<String?>(null) }
  // Null when the session is missing; the effect below then still runs once with a null key.
  val liveSeq = client.sessions.collectAsState().value[sessionId]?.seq
  // Заявка друга «это ваш ассистент» перечитывается при каждой смене seq сессии.
  LaunchedEffect(personId, myCard?.key, isMine, liveSeq) {
      // An own assistant needs no claim; claim is left as it was, and the UI checks isMine first
      // anyway.
      if (isMine) return@LaunchedEffect
      // Without the user's own card key there is nothing to check the claim against.
      val key = myCard?.key ?: return@LaunchedEffect
      // Any exception, and also the case of no matching friend, leaves claim null, so the "This is
      // my assistant" row stays hidden.
      claim = runCatching {
          client.friends().firstOrNull {
              // Only a confirmed Friend relation counts; other relations with the same id are
              // skipped.
              it.id == personId && it.relation == People.Relation.Friend
          }?.let { client.myAssistantClaimIn(it, key) }
      }.getOrNull()
  }

  // Sets busy, then calls onGone only after the block succeeds; on failure the error text is shown
  // and the page stays open. busy is cleared in both cases after the result is handled.
  fun run(onGone: () -> Unit, block: suspend () -> Unit) {
      busy = true
      error = null
      scope.launch {
          runCatching { block() }
              .onSuccess { onGone() }
              .onFailure { error = ErrorText.of(it, "Не получилось") }
          busy = false
      }
  }

  // Same busy and error handling as run(), but nothing happens on success, because the page stays
  // and isMine recomputes from the updated state.
  fun link() {
      busy = true
      error = null
      scope.launch {
          // Passes the current claim, which may be null if the lookup found nothing.
          runCatching { client.linkMyAssistant(personId, claim = claim) }
              .onFailure { error = ErrorText.of(it, "Не получилось подтвердить") }
          busy = false
      }
  }

  // avatar is the current profile picture; personPhotos feeds the header gallery and the
  // full-screen viewer.
  val (personPhotos, avatar) = rememberPersonPhotos(client, personId)
  BackHandler(onBack = { onBack() })
  val viewer = rememberPhotoPull()
  // With no avatar the pull-to-open gesture is turned off.
  viewer.enabled = avatar != null
  // Enabled only while the photo is partly or fully open, so back first closes the photo.
  BackHandler(enabled = viewer.open > 0f) { viewer.close() }
  val dark = LocalAppTokens.current?.dark == true
  val scrolled = rememberProfileHeaderTrack()
  BoxWithConstraints(
      modifier = Modifier
          .fillMaxSize()
          .background(MaterialTheme.colorScheme.background)
          .underBar(scrolled),
  ) {
    val maxWidth = maxWidth
    // Forced to 0 with no avatar, so a leftover viewer.open value cannot expand an empty header.
    val pullOpen = if (avatar != null) viewer.open else 0f
    val barHeight = profileBarHeight()
    // Компакт — когда профильная шапка уже заехала под бар (границы наложились),
    // а не от фиксированной дистанции.
    val density = androidx.compose.ui.platform.LocalDensity.current
    val underBar = scrolled.under(with(density) { barHeight.toPx() })
    // The viewer's nested-scroll connection receives the body's scroll deltas, which is what lets
    // a downward pull open the photo.
    PeopleProfileBody(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            // Потяжка списка вниз раскрывает фото.
            .nestedScroll(viewer.connection),
        panel = sharedMedia,
        topPadding = barHeight,
    ) {
      // Header buttons are built with listOfNotNull: Chat unless in panel mode, the mute button,
      // and Play only when onPlay is given.
      ProfileHeader(
          modifier = Modifier.profileHeader(scrolled),
          width = maxWidth,
          name = name,
          status = status,
          tone = personTone(personId),
          dark = dark,
          picture = avatar,
          initials = name,
          personId = personId,
          open = pullOpen,
          badge = rememberPersonBadge(client, personId),
          buttons = listOfNotNull(
              if (!panel) HeaderButton("Чат", Icons.AutoMirrored.Outlined.Chat, onBack) else null,
              muteButton(muted, onMute),
              if (onPlay != null) HeaderButton(
                  "Сыграть", Icons.Outlined.SportsEsports, onPlay,
              ) else null,
          ),
          busy = busy,
          onAvatar = { if (avatar != null) viewer.toggle() },
          onDistance = { viewer.distance = it },
          gallery = personPhotos,
          onFull = { viewer.full = true },
      )
      Spacer(Modifier.height(12.dp))
      Column(modifier = Modifier.padding(horizontal = 12.dp)) {
          // While a key change is recorded, the warning card and its explaining hint sit above
          // everything else.
          if (keyChange != null) {
              PeopleCard {
                  PeopleItemRow(
                      "Ключ защиты изменился",
                      Icons.Outlined.GppMaybe,
                      RowColors.Red,
                      "Сервер показывает другой ключ, чем раньше",
                      trailing = {
                          RowActionButton("Сверить", enabled = !busy, onClick = { addFriend = true })
                      },
                  )
              }
              PeopleHint(
                  "Попросите друга открыть «Люди» → «Пригласить друга» и сверьте его QR: если ключ тот же, " +
                      "предупреждение уйдёт. Переустановка ZenmeRex ключ не меняет — новый ключ " +
                      "повод насторожиться. Пока ключ не сверен, новые чаты с ним не создаются.",
              )
              Spacer(Modifier.height(8.dp))
          }
          val sessionsNow = client.sessions.collectAsState().value
          // Recomputed when settings, isMine or the session map change; when isMine is false,
          // assistant is always null.
          val assistant = remember(settings, isMine, sessionsNow) {
              if (isMine) OwnAssistants.bots(settings, sessionsNow.values)[personId] else null
          }
          // An own assistant with a bot entry gets chat and team rows; everyone else gets the
          // username card and the games block instead.
          if (assistant != null) {
              PeopleCard {
                  // The open-chat row appears only when the caller provides onOpenChat; it
                  // receives the assistant's own session id, not sessionId.
                  if (onOpenChat != null) {
                      PeopleItemRow(
                          "Открыть чат с " + assistant.name,
                          Icons.Outlined.AutoAwesome,
                          RowColors.Violet,
                          "Ваш личный разговор",
                          onClick = { onOpenChat(assistant.session.id) },
                      )
                  }
                  PeopleItemRow(
                      "С другими людьми",
                      Icons.Outlined.Tune,
                      RowColors.Blue,
                      "Что " + assistant.name + " знает и может в личке и в группах",
                      onClick = { teamOpen = true },
                  )
              }
              PeopleHint(
                  "Здесь " + assistant.name +
                      " пишет вам о группах: спрашивает, отвечать ли в новой, и передаёт сказанное для вас.",
              )
              Spacer(Modifier.height(12.dp))
          } else {
              PeopleCard {
                  // A missing handle is shown as a dash.
                  PeopleInfoRow(handle ?: "—", "Имя пользователя")
              }
              Spacer(Modifier.height(12.dp))
              PersonGamesBlock(client, personId, name)
          }
          // Example: isMine true but no bot entry gives the green row with no tap action; isMine
          // false with a claim gives the blue row, which opens the confirm dialog unless busy.
          if (assistant == null && (isMine || claim != null)) {
              PeopleCard {
                  if (isMine) {
                      PeopleItemRow(
                          "Мой ассистент",
                          Icons.Outlined.AutoAwesome,
                          RowColors.Green,
                          "Подтверждено вами: в группах он подписан вашим именем",
                      )
                  } else {
                      PeopleItemRow(
                          "Это мой ассистент",
                          Icons.Outlined.AutoAwesome,
                          RowColors.Blue,
                          "Бот вашего ассистента: подтвердите, и в группах он будет подписан вашим именем",
                          onClick = { if (!busy) confirmClaim = true },
                      )
                  }
              }
              Spacer(Modifier.height(12.dp))
          }
          // Failures from run() and link() appear here until the next action clears them.
          error?.let {
              AppText(
                  it,
                  Modifier.padding(8.dp),
                  color = MaterialTheme.colorScheme.error,
                  style = MaterialTheme.typography.bodyMedium,
              )
          }
          Spacer(Modifier.height(4.dp))
      }
    }
    // Бар — над контентом, прозрачный, пока шапка не заехала под него.
    ProfileTopBar(
        name = name,
        subtitle = status,
        solid = tabsAtTop || !underBar,
        onBack = onBack,
        panel = panel,
        hasBack = true,
        menuSlot = {
            Box {
                // Disabled while busy, so the remove and block items cannot be reached while a
                // request runs.
                IconButton(onClick = { menu = true }, enabled = !busy) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { AppText("Удалить чат") },
                        onClick = {
                            menu = false
                            confirmRemove = true
                        },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    )
                    // Своего ассистента заблокировать нельзя.
                    if (OwnAssistants.bots(settings, client.sessions.value.values)[personId] == null) {
                        DropdownMenuItem(
                            text = { AppText("Заблокировать") },
                            onClick = {
                                menu = false
                                confirmBlock = true
                            },
                            leadingIcon = { Icon(Icons.Outlined.Block, contentDescription = null) },
                        )
                    }
                }
            }
        },
    )
  }
  // The sheet needs the assistant object, so it is looked up again here; with no match, nothing is
  // shown.
  if (teamOpen) {
      OwnAssistants.bots(settings, client.sessions.value.values)[personId]?.let { assistant ->
          TeamContextsSheet(client, assistant, onDismiss = { teamOpen = false })
      }
  }
  if (addFriend) {
      // Both callbacks just close the sheet.
      AddFriendSheet(client, { addFriend = false }, { addFriend = false })
  }
  if (confirmClaim) {
      AlertDialog(
          onDismissRequest = { confirmClaim = false },
          confirmButton = {
              TextButton(onClick = {
                  confirmClaim = false
                  link()
              }) { AppText("Да") }
          },
          dismissButton = {
              TextButton(onClick = { confirmClaim = false }) { AppText("Нет") }
          },
          title = { AppText("$name — ваш ассистент?") },
          text = { AppText("В группах он будет подписан вашим именем.") },
      )
  }
  if (confirmRemove) {
      AlertDialog(
          onDismissRequest = { confirmRemove = false },
          confirmButton = {
              TextButton(onClick = {
                  confirmRemove = false
                  run(onGone) { client.hideSession(sessionId) }
              }) { AppText("Удалить") }
          },
          dismissButton = {
              TextButton(onClick = { confirmRemove = false }) { AppText("Отмена") }
          },
          title = { AppText("Удалить чат?") },
          text = {
              AppText("Чат уберётся только у вас, у $name он останется. Новое сообщение вернёт его.")
          },
          danger = true,
      )
  }
  if (confirmBlock) {
      AlertDialog(
          onDismissRequest = { confirmBlock = false },
          confirmButton = {
              TextButton(onClick = {
                  confirmBlock = false
                  run(onGone) { client.blockPerson(personId, name) }
              }) { AppText("Заблокировать") }
          },
          dismissButton = {
              TextButton(onClick = { confirmBlock = false }) { AppText("Отмена") }
          },
          title = { AppText("Заблокировать $name?") },
          text = { AppText("Он больше не сможет вам писать.") },
          danger = true,
      )
  }
  // Set from the header's onFull; closing the viewer only clears full and leaves the pull state as
  // it is.
  if (viewer.full) {
      ProfilePhotosViewer(personPhotos.urls, personPhotos.index, name, { viewer.full = false })
  }
}
