/*
 * Renders a sheet where the user picks one of the assistants built from the client's sessions and
 * account settings, previews its emotion frames, chooses a presence outfit and, when face choices
 * are supplied, changes its face pack and motion. Flows from HappierClient, AppPrefs and the
 * optional FaceChoices are collected so that any change recomposes the sheet. The selected avatar
 * key then resolves the assistant, its pack id and its pack. An AvatarPlayback remembered per key
 * holds the tapped preview; a LaunchedEffect clears it after PREVIEW_MS, and the done button stops
 * it before dismissing.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.PictureChoices
import com.zenmerex.app.ui.common.PictureOption
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.cardColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * How long a tapped emotion stays on the portrait before playback returns to the automatic mood:
 * 3000 ms, three seconds.
 */
private const val PREVIEW_MS = 3000L

/** Sheet for one assistant's avatar: live portrait, a tappable emotion grid, the presence
 *  outfit and, when [faces] is given, the face-pack controls. [preferred] is the avatar key
 *  shown first. */
@Composable
fun AvatarEmotionsSheet(
    prefs: AppPrefs,
    client: HappierClient,
    preferred: String? = null,
    faces: FaceChoices? = null,
    speaker: StateFlow<Speaker.State>? = null,
    dismiss: () -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    // The value is discarded. Reading it only subscribes the sheet to prefs.version, so
    // prefs.presenceOutfit() below is read again after setPresenceOutfit.
    prefs.version.collectAsState().value
    // Same subscription trick for face-pack changes. With no faces, nothing is collected and pack
    // and motion edits come only from the other flows.
    faces?.changes?.collectAsState()?.value
    // The list is rebuilt on every recomposition from the current sessions and account settings,
    // so it follows sessions appearing or ending.
    val assistants = Assistants.list(sessions.values, account)
    // preferred seeds the selection only once; later changes to the parameter are ignored while
    // the sheet stays composed.
    var selected by remember { mutableStateOf(preferred) }
    // Fall back to the first assistant when the chosen key is no longer listed.
    val key = selected?.takeIf { candidate -> assistants.any { Assistants.avatarKey(it.session) == candidate } }
        ?: assistants.firstOrNull()?.session?.let { Assistants.avatarKey(it) }
    // Looked up again by the same key, so the portrait, pack, outfit preview and face controls all
    // describe one assistant.
    val assistant = assistants.firstOrNull { Assistants.avatarKey(it.session) == key }
    // Remembered per client, so the account id is taken from its credentials once rather than on
    // each recomposition.
    val accountId = remember(client) { Accounts.idOf(client.creds) }
    // An explicit speaker flow wins over the chat registry's. With neither, tts stays null and the
    // mood ignores speech.
    val speakerState = (speaker ?: LocalChatRegistry.current?.speakerState)?.collectAsState()
    val tts = speakerState?.value
    // The == true comparison makes a missing assistant count as not working.
    val mood = AvatarPlayback.automatic(assistant?.session?.isWorking == true, tts, accountId, assistant?.session?.id)
    // Keyed on the avatar key, so switching assistants creates a fresh playback and drops any
    // preview of the previous one.
    val playback = remember(key) { AvatarPlayback() }
    // With face choices and a key, the pack comes from the per-key setting; otherwise floatingPack
    // derives it from the avatar. A null id means no pack.
    val packId = if (faces != null && key != null) faces.pack(key, assistant?.avatar)
        else AssistantAvatars.floatingPack(assistant?.avatar, assistant?.avatar)?.id
    // A null pack disables the animated portrait and hides the emotion grid below.
    val pack = AssistantAvatars.pack(packId)
    // Without face choices, motion is always on.
    val motion = if (faces != null && key != null) faces.motion(key) else true
    val outfit = prefs.presenceOutfit()
    val todayOutfit = Outfit.today(outfit)
    val preview = playback.preview
    // A preview ends by itself after PREVIEW_MS.
    LaunchedEffect(preview) {
        // Keyed on preview, so tapping another emotion cancels the running delay and restarts the
        // full three seconds. A null preview starts no timer.
        if (preview != null) {
            delay(PREVIEW_MS)
            playback.stop()
        }
    }
    AdaptiveSheet(dismiss) {
        // weight with fill = false lets the column shrink to its content but caps it so the button
        // row below stays visible, scrolling when taller.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Аватар и эмоции", style = MaterialTheme.typography.titleLarge)
            // The picker appears only with two or more assistants; with one, the key fallback
            // above already selects it.
            if (assistants.size > 1) {
                Group {
                    // A picked value goes through the fallback above, so a key that vanishes in
                    // the meantime falls back to the first assistant.
                    PickerRow(
                        "Ассистент",
                        assistants.map { Option(Assistants.avatarKey(it.session).orEmpty(), it.name) },
                        key.orEmpty(),
                        onValueChange = { selected = it },
                    )
                }
            }
            assistant?.let { resolved ->
                CardSurface(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Outfit layers are keyed by the pack id when there is one, otherwise by
                        // the assistant's avatar.
                        OutfitLayers(todayOutfit, packId ?: resolved.avatar, 112.dp, motion = motion) {
                            AnimatedAvatarPortrait(
                                resolved.name, resolved.avatar, 112.dp, playback, mood,
                                enabled = pack != null, motion = motion, visible = true,
                                packId = packId.orEmpty(),
                            )
                        }
                        Column(
                            Modifier.padding(start = 16.dp).weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            AppText(
                                resolved.name, style = MaterialTheme.typography.titleMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            pack?.let { pack ->
                                AppText(
                                    pack.title, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // An extra preview shows its title from the pack's extraPoses, or the
                            // pose title if the id is not there. With no preview, the automatic
                            // mood's title is shown.
                            val title = preview?.let { current ->
                                current.extra?.let { pack?.extraPoses?.get(it) } ?: current.pose.title
                            } ?: mood.title
                            Pill("Сейчас — ${title.lowercase()}")
                            // No outfit pill when today's outfit resolves to None.
                            if (todayOutfit != Outfit.None) Pill("Образ — ${todayOutfit.title}")
                        }
                    }
                }
                // The grid is shown only when the pack has at least one plain or extra pose.
                if (pack != null && (pack.poses.isNotEmpty() || pack.extraPoses.isNotEmpty())) {
                    Group("Эмоции") {
                        FlowRow(
                            Modifier.fillMaxWidth().padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A plain cell is highlighted only when the preview matches this pose
                            // and is not an extra. That keeps it unmarked while an extra frame is
                            // showing.
                            pack.poses.forEach { pose ->
                                PoseCell(
                                    title = pose.title, name = resolved.name,
                                    paths = AssistantAvatars.assetPaths(pack.id, pose),
                                    selected = preview?.extra == null && preview?.pose == pose,
                                    onClick = { playback.preview(pose) },
                                )
                            }
                            // Extra poses are destructured into id and title; tapping one previews
                            // it by id rather than as a pose.
                            pack.extraPoses.forEach { (id, title) ->
                                PoseCell(
                                    title = title, name = resolved.name,
                                    paths = AssistantAvatars.extraAssetPaths(pack.id, id),
                                    selected = preview?.extra == id,
                                    onClick = { playback.previewExtra(id) },
                                )
                            }
                        }
                    }
                }
            }
            AppText("Образ", Modifier.padding(start = 4.dp, top = 4.dp), style = MaterialTheme.typography.titleSmall)
            // Each choice draws a static 40 dp avatar dressed in the outfit that choice resolves
            // to today. Selecting writes prefs, which the version read above turns into a
            // recomposition.
            PictureChoices(
                options = OutfitChoice.entries.map { choice ->
                    PictureOption(choice, choice.title) {
                        val result = Outfit.today(choice)
                        Box(Modifier.align(Alignment.Center)) {
                            OutfitLayers(result, assistant?.avatar, 40.dp, motion = false) {
                                AssistantAvatar(assistant?.name.orEmpty(), assistant?.avatar, 40.dp)
                            }
                        }
                    }
                },
                selected = outfit,
                onSelect = { prefs.setPresenceOutfit(it) },
            )
            // Face controls need all three; without an assistant or key there is nothing to store
            // the setting against.
            if (faces != null && key != null && assistant != null) {
                Group("Лицо") {
                    // Pack picker, a switch back to no pack, and the motion toggle.
                    val packs = faces.packs(assistant.avatar)
                    if (packs.isNotEmpty()) {
                        // While no pack is set, the picker displays the first pack as its value.
                        PickerRow(
                            "Набор",
                            packs.map { Option(it.first, it.second) },
                            packId ?: packs.first().first,
                            onValueChange = { faces.setPack(key, it) },
                        )
                        RowDivider()
                    }
                    // On exactly when there is no pack. Turning it off restores the first listed
                    // pack, or null again if the list is empty.
                    SwitchRow(
                        "Без эмоций",
                        checked = packId == null,
                        onCheckedChange = { off -> faces.setPack(key, if (off) null else packs.firstOrNull()?.first) },
                    )
                    // The motion toggle only appears when a pack resolves, since motion has
                    // nothing to animate otherwise.
                    if (pack != null) {
                        RowDivider()
                        SwitchRow("Движение", checked = motion, onCheckedChange = { faces.setMotion(key, it) })
                    }
                }
            }
            // An empty padded box that adds space after the last group inside the scroll.
            Box(Modifier.padding(bottom = 4.dp))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // The preview is stopped before dismissing, so no pose is left active in the playback
            // object.
            TextButton({
                playback.stop()
                dismiss()
            }) { AppText("Готово") }
        }
    }
}

@Composable
private fun Pill(text: String) {
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        AppText(
            text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** One tappable emotion cell: its frame, or the plain avatar if none loads, over its title. */
@Composable
private fun PoseCell(title: String, name: String, paths: List<String>, selected: Boolean, onClick: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // The border is drawn only when selected and sits inside the clip. The semantics selected flag
    // exposes the same state to accessibility services.
    Column(
        Modifier.width(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .then(if (selected) Modifier.border(2.dp, primary, RoundedCornerShape(14.dp)) else Modifier)
            .background(cardColor())
            .clickable(role = Role.Button, onClickLabel = "Показать «$title»", onClick = onClick)
            .semantics { this.selected = selected }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val density = LocalDensity.current
        // The frame is loaded at the cell's 48 dp size converted to pixels for the current
        // density.
        val size = with(density) { 48.dp.roundToPx() }
        // When none of the paths yields an image, the frame is null and the plain avatar initials
        // view is drawn instead.
        val frame = rememberAvatarImage(paths, size)
        if (frame != null) FaceImage(frame, null, Modifier.size(48.dp))
        else AssistantAvatar(name, null, 48.dp)
        AppText(
            title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
        )
    }
}
