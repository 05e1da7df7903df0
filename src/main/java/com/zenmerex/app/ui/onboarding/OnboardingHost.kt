package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.common.quietStyle

import kotlinx.coroutines.delay

/**
 * Shows the onboarding pages ([Onboarding.Page]) on a first run (no account, onboarding not done)
 * or when [Onboarding.replay] asks for them, and [content] otherwise. Signing in, "I already have
 * an account" and "Skip" all finish it; finishing is remembered in [AppPrefs.onboardingDone].
 */
@Composable
fun OnboardingHost(
    prefs: AppPrefs,
    loggedIn: Boolean,
    /** A sign-in through another app is under way: the pages would only be in its way. */
    awaitingSocial: Boolean,
    /** How the Setup page connects a computer. */
    pcTab: OnboardingConnect,
    content: @Composable () -> Unit,
) {
    val replay by Onboarding.replay.collectAsState()
    var done by remember { mutableStateOf(prefs.onboardingDone) }
    // Signing in by any way counts as having passed onboarding.
    LaunchedEffect(loggedIn) {
        if (loggedIn && !done) { prefs.onboardingDone = true; done = true }
    }
    val show = !awaitingSocial && (replay || Onboarding.firstRun(done, loggedIn))
    if (!show) {
        content()
        return
    }
    val finish = {
        prefs.onboardingDone = true
        done = true
        Onboarding.replay.value = false
    }
    var page by rememberSaveable { mutableStateOf(Onboarding.Page.Hello) }
    // Back walks the pages backwards; on the first page it is left to the system.
    if (page != Onboarding.Page.Hello) {
        BackHandler { page = Onboarding.Page.entries[page.ordinal - 1] }
    }
    OnboardingPage(
        page = page,
        pcTab = pcTab,
        onNext = {
            if (page == Onboarding.Page.entries.last()) finish()
            else page = Onboarding.Page.entries[page.ordinal + 1]
        },
        onSkip = finish,
    )
}

/** One page: title, text, the page's own body, and the buttons under it. */
@Composable
private fun OnboardingPage(
    page: Onboarding.Page,
    pcTab: OnboardingConnect,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    var linkOpen by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The last page finishes anyway, so it has no Skip.
                if (page != Onboarding.Page.Setup) TextButton(onSkip, content = OnboardingSingletons.skipLabel)
            }
            AppText(Onboarding.title(page, desktop = false), style = largeTitleStyle())
            Onboarding.text(page, desktop = false).takeIf { it.isNotEmpty() }?.let {
                AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when (page) {
                Onboarding.Page.Hello -> Box(Modifier.pointerInput(Unit, DemoShotPointerHandler)) {
                    OnboardingSingletons.assistantsDemo()
                }
                Onboarding.Page.Inside -> {
                    OnboardingSingletons.bentoRow()
                    OnboardingSingletons.privacyCard()
                }
                Onboarding.Page.Setup -> SetupPage(pcTab, linkOpen) { linkOpen = it }
            }
            PillButton(
                label = if (page == Onboarding.Page.Setup) "Войти" else "Дальше",
                onClick = onNext,
                size = ButtonSize.Large,
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onSkip,
                Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp),
                content = OnboardingSingletons.centeredExistingAccountLabel,
            )
        }
    }
}

/** Setup on a phone: send the desktop app's link, or join a computer that shows a code. */
@Composable
private fun SetupPage(pcTab: OnboardingConnect, linkOpen: Boolean, setLinkOpen: (Boolean) -> Unit) {
    AppText(
        "ZenmeRex работает на вашем компьютере. Поставьте его там по ссылке, " +
            "а если он уже стоит — подключитесь по коду с его экрана.",
        style = quietStyle(),
    )
    if (linkOpen) {
        pcTab.linkPanel { setLinkOpen(false) }
        return
    }
    PillButton(
        label = "Ссылка для компьютера",
        onClick = { pcTab.onGetLink(Onboarding.DOWNLOAD_URL) },
        kind = if (pcTab.autoGetLink) ButtonKind.Primary else ButtonKind.Secondary,
        size = ButtonSize.Large,
        modifier = Modifier.fillMaxWidth(),
    )
    PillButton(
        label = "Подключить по коду",
        onClick = { setLinkOpen(true) },
        kind = ButtonKind.Secondary,
        size = ButtonSize.Large,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The Hello page's demo: a question, "typing", the answer with a reminder chip and a speak button. */
@Composable
internal fun AssistantsDemo() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AnimatedVisibility(reached(300), content = OnboardingSingletons.userBubble)
        AnimatedVisibility(reached(900) && !reached(2100), content = OnboardingSingletons.typingIndicator)
        AnimatedVisibility(reached(2100), content = OnboardingSingletons.replyBubble)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AnimatedVisibility(reached(2700), content = OnboardingSingletons.reminderChip)
            AnimatedVisibility(reached(3000), content = OnboardingSingletons.speakButton)
        }
    }
}

/** True once [ms] milliseconds have passed since this call first composed. */
@Composable
internal fun reached(ms: Int): Boolean {
    var on by remember(ms) { mutableStateOf(false) }
    LaunchedEffect(ms) { delay(ms.toLong()); on = true }
    return on
}

/** A chat bubble of the demo: [mine] ones sit on the right in the accent colour. */
@Composable
internal fun Bubble(text: String, mine: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Box(
            Modifier.widthIn(max = 300.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                    RoundedCornerShape(18.dp),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            AppText(
                text,
                color = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** Three dots that light up in turn while the demo assistant "types". */
@Composable
internal fun Typing() {
    var lit by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(300); lit = (lit + 1) % 3 } }
    Row(
        Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        repeat(3) { i ->
            Box(
                Modifier.size(8.dp).background(
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (i == lit) 1f else 0.35f),
                    CircleShape,
                ),
            )
        }
    }
}

/** A task line of the Work tile: a check when [done], an empty ring while it runs. */
@Composable
internal fun MiniTask(text: String, done: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            null,
            Modifier.size(16.dp),
            if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AppText(text, style = quietStyle(), maxLines = 1)
    }
}
