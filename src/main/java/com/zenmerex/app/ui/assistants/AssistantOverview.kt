/*
 * Builds the assistant's main settings screen in Compose: a hero card, a bento grid of four tiles,
 * and rows that link to the other settings pages. Each composable reads live state from
 * `HappierClient` flows (machines, sessions, account settings, usage, transcript) and from
 * `AppPrefs`. Wherever the sessions map has the assistant's session, that entry is used in place
 * of the snapshot `a.session`. `AssistantOverview` hands its rows to `AssistantMain` as a trailing
 * lambda and labels them with the map from `assistantPageValues`. A page with no key in that map
 * gets a null value. Auto-speak is re-read whenever `prefs.version` changes.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.permissionTitle
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.BentoRow
import com.zenmerex.app.ui.common.BentoTile
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.people.listTime
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Corner shape of the hero card's surface.
 */
private val HERO_SHAPE = RoundedCornerShape(30.dp)
/**
 * The parameters run topStart, topEnd, bottomEnd, bottomStart, so only the bottom-start corner is
 * tight (6dp), which gives the answer bubble a speech-tail look.
 */
private val BUBBLE = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)

/** Главная страница настроек ассистента: шапка и строки перехода к остальным страницам. */
@Composable
fun AssistantOverview(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onRestart: () -> Unit,
) {
    // Every argument except `onRestart` is passed on to `AssistantMain`; the trailing lambda
    // supplies the navigation groups, and restarting is handled only here.
    AssistantMain(client, a, prefs, controller, state, online, onPage, onAvatar) {
        // Pages missing from the map, such as Schedules when there are none, pass a null `value`
        // to their `NavRow`.
        val values = assistantPageValues(client, a, state)
        Group {
            // The list order is the on-screen row order; Expert is left out so that it sits in a
            // second group with the restart row.
            for (page in listOf(
                AssistantPage.Model, AssistantPage.Schedules, AssistantPage.Rights,
                AssistantPage.Groups, AssistantPage.Notify,
            )) {
                // Each row reports its own page through `onPage`, so the caller decides how to
                // navigate.
                NavRow(
                    page.title, icon = page.icon, value = values[page], hue = page.hue,
                    onClick = { onPage(page) },
                )
            }
        }
        Group {
            NavRow(
                AssistantPage.Expert.title, icon = AssistantPage.Expert.icon,
                value = values[AssistantPage.Expert], hue = AssistantPage.Expert.hue,
                onClick = { onPage(AssistantPage.Expert) },
            )
            // The restart row has no page and no value; it calls `onRestart` directly instead of
            // going through `onPage`.
            NavRow("Перезапуск…", icon = Icons.Outlined.RestartAlt, hue = Hue.Grey, onClick = onRestart)
        }
    }
}

/** Карточка-портрет ассистента: аватар, имя, роль, компьютер и последний ответ. */
@Composable
fun AssistantHero(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    onEdit: (() -> Unit)?,
) {
    // Both flows are collected here so that the card recomposes when a machine goes online or
    // offline, or when the session changes.
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    // The live entry from the sessions map is preferred; the snapshot held by the assistant is the
    // fallback when the map does not have it yet.
    val session = sessions[a.session.id] ?: a.session
    val machine = machines[session.machineId]
    val online = machine?.active == true
    // An unknown machine counts as offline, and its host falls back to the one stored on the
    // session.
    val host = machine?.host ?: session.host
    // The tint depends on both name and avatar, so changing either one recolours the glow, the
    // role chip and the answer bubble.
    val tint = Color(AssistantAvatars.color(a.name, a.avatar))
    val surface = cardColor()
    val dark = LocalAppTokens.current?.dark == true
    val preview = client.assistantPreviews
    val cachedAnswer = preview.cachedAnswer(session.id)
    // This starts with the cached answer so the bubble appears at once, and restarts
    // `followAnswer` whenever the session id, `seq` or `updatedAt` changes; each emission replaces
    // the shown answer.
    val answer by produceState(cachedAnswer, session.id, session.seq, session.updatedAt) {
        preview.followAnswer(session.id, session.seq, session.updatedAt).collect { value = it }
    }
    // Перечитывается при каждом изменении настроек.
    val version by prefs.version.collectAsState()
    // Keying on `version` makes any settings change re-read auto-speak; without that key the
    // remembered value would stay as it was on first composition.
    val speaking = remember(session.id, version) { prefs.autoSpeak(session.id) }

    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp), shape = HERO_SHAPE) {
        // Фон — радиальный градиент от цвета ассистента к цвету карточки.
        Box(Modifier.drawBehind {
            // The light theme uses stronger tint (50% at the centre, 16% at 62% of the radius)
            // than the dark one (34%, 12%); the last stop is the plain surface, so the glow fades
            // into the card colour.
            val glow = arrayOf(
                0f to lerp(surface, tint, if (dark) 0.34f else 0.5f),
                0.62f to lerp(surface, tint, if (dark) 0.12f else 0.16f),
                1f to surface,
            )
            // The centre sits near the top-left, and the radius is 1.1× the longer side; on a
            // 300×200 card the centre is (54, 16) and the radius 330, while the far corner lies
            // about 307 away, so it stays inside the gradient close to the surface colour.
            drawRect(
                Brush.radialGradient(
                    *glow,
                    center = Offset(size.width * 0.18f, size.height * 0.08f),
                    radius = maxOf(size.width, size.height) * 1.1f,
                ),
            )
        }) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AssistantAvatar(a.name, a.avatar, size = 88.dp)
                    Spacer(Modifier.width(14.dp))
                    // The 40dp end padding keeps the name and chips from running under the edit
                    // button, which overlaps the card's top-end corner.
                    Column(Modifier.weight(1f).padding(end = if (onEdit != null) 40.dp else 0.dp)) {
                        AppText(
                            a.name, style = MaterialTheme.typography.headlineMedium.copy(
                                fontSize = 27.sp, letterSpacing = (-0.5).sp, lineHeight = 32.sp,
                            ),
                            fontWeight = FontWeight.Bold, maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The role chip appears whenever `role` is non-null, including a blank
                        // string.
                        a.role?.let { role ->
                            Row(
                                Modifier.padding(top = 5.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(tint.copy(alpha = 0.72f))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Outlined.Badge, null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                AppText(
                                    role,
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The computer line is hidden entirely when neither the machine nor the
                        // session knows a host.
                        if (host != null) {
                            Row(
                                Modifier.padding(top = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Точка состояния компьютера: зелёная, когда он в сети.
                                Box(
                                    Modifier.size(8.dp).clip(CircleShape)
                                        .background(
                                            if (online) LocalExtraColors.current.success
                                            else MaterialTheme.colorScheme.outline,
                                        ),
                                )
                                Spacer(Modifier.width(6.dp))
                                // Sighted users see the host with an offline suffix; screen
                                // readers get the semantics text below, which states online or
                                // offline explicitly.
                                AppText(
                                    host + if (online) "" else " · не в сети",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = quietStyle(),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.semantics {
                                        contentDescription = if (online) "$host, в сети" else "$host, не в сети"
                                    },
                                )
                            }
                        }
                    }
                }
                // Последний ответ ассистента — пузырём в его цвете.
                if (answer != null) {
                    // Bubble width is capped at 300dp, so long answers wrap and are cut at four
                    // lines.
                    Column(
                        Modifier.padding(top = 14.dp).widthIn(max = 300.dp)
                            .clip(BUBBLE).background(tint)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        // `answer` is a delegated property, so Kotlin cannot smart-cast it after
                        // the null check; the `!!` is needed even inside this branch.
                        AppText(
                            answer!!.text,
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            maxLines = 4, overflow = TextOverflow.Ellipsis,
                        )
                        Row(
                            Modifier.padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The speaker icon appears only while auto-speak is on; the weighted
                            // spacer keeps the time pinned to the end in both cases.
                            if (speaking) {
                                Icon(
                                    Icons.AutoMirrored.Outlined.VolumeUp,
                                    contentDescription = "Читает ответы вслух",
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            // A non-positive answer time, for example 0, falls back to the
                            // session's last activity time.
                            AppText(
                                listTime(answer!!.at.takeIf { it > 0 } ?: session.lastActivityAt),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
            // Aligned to the outer Box's top-end, so the button floats over the card's corner and
            // does not take a row in the column.
            if (onEdit != null) {
                Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                    CircleButton(
                        Icons.Outlined.Edit,
                        "Основное: имя, роль, аватар",
                        onEdit,
                    )
                }
            }
        }
    }
}

/** Сетка из четырёх плиток главной: характер, голос, память и аватар. */
@Composable
fun AssistantBento(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onCharacter: () -> Unit = { onPage(AssistantPage.Main) },
) {
    // Unlike the hero, this uses the snapshot session's machine id and does not look the session
    // up in the sessions flow.
    val machines by client.machines.collectAsState()
    val online = machines[a.session.machineId]?.active == true
    val version by prefs.version.collectAsState()
    // Same version-keyed re-read of auto-speak as in the hero card.
    val speaking = remember(a.session.id, version) { prefs.autoSpeak(a.session.id) }
    val characterFile = state.characterFile
    val character = state.character
    // The branches are checked in order: offline hides everything else, and a null file means not
    // loaded yet. A non-blank character is shown even if the file result failed. "Не прочитался"
    // therefore appears only when the text is blank and the read failed; otherwise the text is
    // shown as "Не написан".
    val charText = when {
        !online -> "Компьютер не в сети"
        characterFile == null -> "…"
        !character.isNullOrBlank() -> "«${firstWords(character)}»"
        characterFile.isFailure -> "Не прочитался"
        else -> "Не написан"
    }
    // Summary text for the memory tile, built from the state's memory contents.
    val memoryPreview = assistantMemorySummary(client, a, state.memory)
    val facts = state.facts

    BentoRow {
        BentoTile(
            "Характер", Modifier.weight(1f), Icons.Outlined.TheaterComedy, Hue.Violet,
            onClick = onCharacter,
        ) {
            // The text is dimmed whenever the character is blank, which covers the offline,
            // loading, failed and unwritten cases.
            AppText(
                charText,
                color = if (character.isNullOrBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                style = quietStyle(),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        // The voice tile shares its icon and colour with the Voice page, so both stay in step.
        BentoTile(
            "Голос", Modifier.weight(1f), AssistantPage.Voice.icon, AssistantPage.Voice.hue,
            onClick = { onPage(AssistantPage.Voice) },
        ) {
            // Дорожка окрашивается, только когда чтение вслух включено.
            Column {
                // Pink bars mean auto-speak is on; the outline colour marks it off.
                VoiceWave(if (speaking) Hue.Pink.color() else MaterialTheme.colorScheme.outlineVariant)
                AppText(
                    if (speaking) "вслух · вкл." else "вслух · выкл.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = quietStyle(), maxLines = 1,
                )
            }
        }
    }
    BentoRow {
        // While `facts` is null the figure shows "…" and `unit` stays null; once known, `ruPlural`
        // picks one of the three Russian word forms for the count.
        BentoTile(
            "Память", Modifier.weight(1f), AssistantPage.Memory.icon, AssistantPage.Memory.hue,
            value = memoryPreview,
            figure = facts?.toString() ?: "…",
            unit = facts?.let { ruPlural(it, "факт", "факта", "фактов") },
            onClick = { onPage(AssistantPage.Memory) },
        )
        // The avatar tile calls `onAvatar` directly, not `onPage`.
        BentoTile("Аватар", Modifier.weight(1f), Icons.Outlined.Face, Hue.Green, onClick = onAvatar) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(a.name, a.avatar, size = 40.dp)
                Spacer(Modifier.width(10.dp))
                AppText(
                    assistantAvatarTitle(a.avatar),
                    style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Первая фраза характера — первое предложение, ужатое до 70 знаков. */
fun firstWords(character: String): String {
    // This takes the first non-empty line after trimming and stripping one leading "-" or "·"
    // bullet; text with no such line returns "".
    val first = character.trim().lineSequence()
        .map { it.trim().removePrefix("-").removePrefix("·").trim() }
        .firstOrNull { it.isNotEmpty() } ?: return ""
    // The split happens only at whitespace that follows '.', '!' or '?'. For example "Calm helper.
    // Likes tea." becomes "Calm helper.", and the trailing dots are then removed, giving "Calm
    // helper".
    val sentence = first.split(Regex("(?<=[.!?])\\s")).first().trimEnd('.')
    // Longer sentences are cut to 68 characters, trimmed back to the last space and given "…". If
    // those 68 characters contain no space, all 68 are kept, so the result never exceeds 69
    // characters.
    return if (sentence.length <= 70) sentence else sentence.take(68).substringBeforeLast(' ') + "…"
}

// Высоты столбцов дорожки в долях высоты холста.
private val WAVE = floatArrayOf(
    0.30f, 0.55f, 0.90f, 0.45f, 1f, 0.70f, 0.35f, 0.80f, 1f, 0.60f, 0.30f, 0.75f,
    0.95f, 0.50f, 0.35f, 0.65f, 0.90f, 0.45f, 0.30f, 0.60f, 0.85f, 0.40f,
)

/**
 * Draws static rounded bars whose heights come from `WAVE`; the caller chooses only the colour.
 */
@Composable
private fun VoiceWave(color: Color) {
    // Декоративная дорожка без собственного описания.
    Canvas(Modifier.fillMaxWidth().height(28.dp).semantics { }) {
        val barWidth = 3.dp.toPx()
        val gap = 7.dp.toPx()
        // One bar fits every 7dp, capped at the 22 heights available. A 140dp-wide canvas gets 20
        // bars; wider canvases stop at 22 and leave the rest blank.
        val bars = (size.width / gap).toInt().coerceAtMost(WAVE.size)
        for (i in 0 until bars) {
            // Each bar is vertically centred: at 28dp height, a 0.5 fraction gives h = 14 and top
            // = 7.
            val h = size.height * WAVE[i]
            val top = (size.height - h) / 2f
            // A corner radius of half the bar width rounds both ends fully.
            drawRoundRect(
                color = color,
                topLeft = Offset(i * gap, top),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/** Короткие значения для строк перехода к страницам настроек ассистента. */
@Composable
fun assistantPageValues(
    client: HappierClient,
    a: Assistants.Assistant,
    state: AssistantSettingsState,
): Map<AssistantPage, String> {
    // Collecting these flows makes the row values recompose when sessions, account settings or
    // usage change.
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val usage by client.usage.collectAsState()
    val session = sessions[a.session.id] ?: a.session
    // With no current engine the model label is null, and the Model row shows only the plan, if
    // there is one.
    val engine = AssistantEngine.current(session)
    val model = engine?.let { ch ->
        val modelId = ch.modelId
        // A concrete model id is named from the session's model list; otherwise the agent kind's
        // title is used, which is null for an unknown agent.
        if (modelId != null) session.models.modelName(modelId) else AgentKind.of(ch.agentId)?.title
    }
    // Чтение подписывает на обновления расхода.
    usage
    // `planTitle` may return null when usage for the session has no plan.
    val plan = AccountChoices.planTitle(client.usageFor(session)?.plan)
    // Counting the team groups runs again only when the account settings or the sessions map
    // change.
    val groupCount = remember(settings, sessions) {
        teamGroupsOf(settings, sessions.values, a).size
    }
    // The transcript is collected per session id, so a different session subscribes to its own
    // transcript.
    val transcript by client.transcript(session.id).collectAsState()
    // Контекст меряется с момента, который отдаёт ContextRefresh.
    val since = ContextRefresh.measureSince(session)
    // The context text is recomputed only when the transcript rows, the models, the agent, the
    // selected model or the measuring start change.
    val contextText = remember(
        transcript.rows, session.models, session.agent, since,
        session.appliedModelId, session.currentModelId,
    ) {
        // With no measurable context, the remembered value is null and the Expert row gets no
        // value.
        val context = ChatNormalizer.contextOf(transcript.rows.values.toList(), session.agent, since)
            ?: return@remember null
        // The window reported by the context wins; otherwise it comes from the applied model, then
        // the current one, and it may still be null when passed to `rowText`.
        val window = context.window ?: session.models.findModel(session.appliedModelId ?: session.currentModelId)?.contextWindow
        AssistantContext.rowText(context.tokens, window)
    }
    return buildMap {
        // Plan and model are joined with " · ". For example plan "Pro" with no model gives "Pro",
        // and both null gives an empty string, which adds no entry.
        listOfNotNull(plan, model).joinToString(" · ").takeIf(String::isNotEmpty)?.let {
            put(AssistantPage.Model, it)
        }
        // Schedules appear only as a positive count; 0 or unknown leaves the row without a value.
        state.schedules?.takeIf { it > 0 }?.let { put(AssistantPage.Schedules, it.toString()) }
        // Rights and Notify always get a value; `ChatNotify.title` receives null when the policy
        // has no entry for this chat.
        put(AssistantPage.Rights, permissionTitle(session.permissionMode))
        // Groups are listed only when the assistant belongs to at least one team group.
        if (groupCount > 0) put(AssistantPage.Groups, groupCount.toString())
        put(AssistantPage.Notify, ChatNotify.title(NotifyPolicy.of(settings).chats[session.id]))
        contextText?.let { put(AssistantPage.Expert, it) }
    }
}
