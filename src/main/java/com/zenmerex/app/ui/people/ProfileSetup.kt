/*
 * Shows a one-time profile setup sheet on entry. ProfilePromptOnEntry polls the client until a
 * profile loads, asks ProfilePrompt.due whether to prompt, and stores that profile's id so the
 * sheet opens for it. ProfileSetupSheet holds a name draft, a username field and photo state. On
 * save it sends only the changed name and username through the client. Both "Done" and "Later"
 * clear the stored id, which hides the sheet; "Later" also writes a mark to prefs.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.ProfilePrompt
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.TextButton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Первый вход: спрашиваем имя и фото, если [ProfilePrompt.due] считает, что пора.
 * «Потом» запоминается в [AppPrefs.profilePromptLater].
 */
@Composable
fun ProfilePromptOnEntry(client: HappierClient, prefs: AppPrefs?) {
    // Id of the profile the sheet was opened for; while null, nothing is shown.
    var asking by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the loop starts once per entry into composition and ends after the first
    // profile that loads, whether or not a prompt is due.
    LaunchedEffect(Unit) {
        // Профиль может ещё не загрузиться — пробуем снова каждые 20 секунд.
        while (true) {
            // The result of loadProfile is dropped; the profile used is client.me read after the
            // load. Any failure other than cancellation counts as "not loaded yet".
            val p = try {
                client.loadProfile().let { client.me.value }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that leaving the composition stops the loop instead of being treated
                // as a load failure and retried.
                throw e
            } catch (_: Exception) {
                null
            }
            if (p != null) {
                // due receives the profile, the stored later mark (null when there are no prefs),
                // the current time, and whether usernames are enabled by the client features.
                if (com.zenmerex.app.core.people.ProfilePrompt.due(
                        p, prefs?.profilePromptLater, System.currentTimeMillis(),
                        com.zenmerex.app.core.people.ProfilePrompt
                            .usernames(client.features.value),
                    )
                ) asking = p.id
                // The decision is made only once per entry; a profile that was loaded but is not
                // due never re-prompts here.
                return@LaunchedEffect
            }
            kotlinx.coroutines.delay(20_000)
        }
    }
    val me by client.me.collectAsState()
    // An early return from the composable hides the sheet without clearing asking.
    val id = asking ?: return
    // На аккаунт переключились, пока диалог висел, — чужое лицо подсказывать нельзя.
    val profile = me?.takeIf { it.id == id } ?: return
    // usernames is read again from the current features, so it can differ from the value passed to
    // due. With null prefs, "Later" stores nothing and only closes the sheet.
    ProfileSetupSheet(
        client = client,
        me = profile,
        usernames = com.zenmerex.app.core.people.ProfilePrompt.usernames(client.features.value),
        onDone = { asking = null },
        onLater = {
            prefs?.profilePromptLater = com.zenmerex.app.core.people.ProfilePrompt
                .laterMark(id, System.currentTimeMillis())
            asking = null
        },
    )
}

/**
 * Окно с именем, фото и, если [usernames], именем пользователя.
 */
@Composable
fun ProfileSetupSheet(
    client: HappierClient, me: People.Profile,
    onDone: () -> Unit, onLater: () -> Unit,
    /** Спрашивать ли имя пользователя. */
    usernames: Boolean = true,
    /** Ошибка, которую показать сразу. */
    startError: String? = null,
) {
    // Save runs in this scope, so it belongs to the sheet's composition.
    val scope = rememberCoroutineScope()
    val avatarUrl = LocalPersonAvatars.current[me.id]
    val avatar = rememberRemotePicture(avatarUrl)
    // hasPhoto only tells whether LocalPersonAvatars has a URL for this id; it drives the button
    // label and the photo helper.
    val hasPhoto = avatarUrl != null
    val photo = rememberProfilePhoto(client, hasPhoto)
    val draft = rememberNameDraft(me)
    // Starts from the stored username. While it is null, typed follows a suggestion built from the
    // current name, which updates as the name is edited.
    var username by remember { mutableStateOf(me.username) }
    val typed = username ?: ProfilePrompt.suggestUsername(draft.joined)
    // A blank entry gives no problem text; canSave rejects blank entries separately when usernames
    // are asked.
    val userProblem = typed.takeIf { it.isNotBlank() }?.let(People::usernameProblem)

    var busy by remember { mutableStateOf(false) }
    // Причину отказа показываем тут же.
    var error by remember { mutableStateOf(startError) }
    // The name must be non-empty and valid. The username only counts when usernames is true. For
    // example, with usernames false, a valid name alone enables "Done".
    val canSave = draft.joined.isNotEmpty() && draft.problem == null &&
        (!usernames || (typed.isNotBlank() && userProblem == null))

    // busy and error are reset before launching. The name is sent first, and if setName throws,
    // the username is not sent. A failure keeps the sheet open with the error text.
    fun save() {
        busy = true
        error = null
        scope.launch {
            runCatching {
                if (draft.changed) client.setName(draft.joined)
                if (usernames) {
                    // Имя пользователя отправляем, только если оно изменилось.
                    val wanted = People.normalizeUsername(typed)
                    // The normalized input is compared with the username currently on the client,
                    // but the raw typed text is what gets sent.
                    if (wanted != client.me.value?.username) client.setUsername(typed)
                }
            }.onSuccess { onDone() }
                .onFailure { error = ErrorText.of(it, "Не сохранилось") }
            // Runs after success or failure, and comes after onDone on success.
            busy = false
        }
    }

    // onLater goes to AdaptiveSheet as well as to the "Потом" button.
    AdaptiveSheet(onLater, true) {
        // Фото необязательно, поэтому из «Готово» его не требуем, только показываем, как будет.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(96.dp).clip(CircleShape)
                    .clickable(onClickLabel = "Выбрать фото", onClick = { photo.open() }),
                contentAlignment = Alignment.Center,
            ) {
                // A blank name falls back to "?" for the avatar.
                PersonAvatar(name = draft.joined.ifBlank { "?" }, seed = me.id, size = 96.dp, picture = avatar)
                // A dimmed overlay with a spinner covers the avatar while the photo helper reports
                // busy.
                if (photo.busy) Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp) }
            }
            TextButton(onClick = photo::open, enabled = !photo.busy) {
                Icon(Icons.Outlined.AddAPhoto, null, Modifier.padding(end = 8.dp).size(20.dp))
                // Не показывать «Выбрать фото» поверх уже загруженного.
                AppText(if (hasPhoto) "Изменить фото" else "Выбрать фото")
            }
            AppText("Как вас зовут?", textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge)
            AppText(
                "Так вас увидят друзья и участники групп. Фото можно добавить и позже.",
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Итог загрузки фото: неудача цветом ошибки, успех — основным.
            photo.note?.let { (text, fail) ->
                AppText(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
                    color = if (fail) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }

            Column(Modifier.fillMaxWidth()) {
                NameCard(draft)
                val nameHint = "Имя видят друзья — в списке и в чатах."
                if (!usernames) {
                    // Without usernames, a save error replaces the name hint. With usernames, it
                    // shows under the username field instead, ahead of that field's problem text.
                    PeopleHint(error ?: draft.problem ?: nameHint)
                } else {
                    PeopleHint(draft.problem ?: nameHint)
                    PeopleCard("Имя пользователя") {
                        // Any edit sets username, so the field stops following the name
                        // suggestion.
                        ProfileLine(typed, { username = it }, "имя_пользователя", "@", true)
                    }
                    PeopleHint(
                        error ?: (userProblem
                            ?: "По нему вас найдут друзья. Латинские буквы, цифры, «_» и «-»."),
                    )
                }
            }

            // Disabled while saving, with a spinner in place of the label.
            Button(onClick = { save() }, enabled = canSave && !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else AppText("Готово")
            }
            // Disabled during a save so the sheet cannot be dismissed as "later" mid-request.
            TextButton(
                onClick = onLater, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), enabled = !busy,
                content = { AppText("Потом") },
            )
        }
    }
}
