/*
 * Shows a 3D avatar in settings: a remembered page URL loads a glb model into a web scene, and the
 * scene's bridge messages fill two Compose states that drive the spinner, the error notice and the
 * animation chips. Chip taps and the reset row send scripts back through scene.run, while pointer
 * offsets become look scripts via Avatar3d.lookScript. When rememberWebScene returns null, only a
 * notice is shown.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Avatar3d
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.ScenePointer
import com.zenmerex.app.ui.common.rememberWebScene
import com.zenmerex.app.ui.common.webHex

/**
 * Страница 3D-аватара в настройках: модель в веб-сцене, кнопки её анимаций
 * и сброс вида.
 */
@Composable
fun Avatar3dPage() {
    val cloud = MaterialTheme.colorScheme.surfaceContainer
    val bg = MaterialTheme.colorScheme.background
    // remember has no keys, so the URL keeps the theme colors of the first composition and is not
    // rebuilt if the theme changes later.
    val url = remember {
        val base3d = "models/coral.glb"
        Avatar3d.pageUrl(base3d, cloud.webHex(), bg.webHex())
    }
    // Stays null until the scene reports; together with error it decides whether the spinner is
    // visible.
    var state by remember { mutableStateOf<Avatar3d.State?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // runCatching also catches the NullPointerException from payload!!, so a missing or unparsable
    // payload is dropped and the previous state is kept. Bridge names other than the three handled
    // ones are ignored.
    val scene = rememberWebScene(
        url = url,
        background = bg,
        onMessage = { bridge, payload ->
            when (bridge) {
                "onReady", "onState" ->
                    runCatching { Avatar3d.parseState(payload!!) }.getOrNull()?.let { st ->
                        if (bridge == "onReady") st.info?.let { AppLog.i("Avatar3d", it) }
                        state = st
                    }
                "onError" -> error = payload["message"].str
                    ?: "модель не загрузилась"
            }
        },
        cursor = { dx, dy -> Avatar3d.lookScript(dx.toFloat(), dy.toFloat()) },
    )
    // Returning here stops composition of everything below.
    if (scene == null) {
        Notice(
            "Здесь 3D-аватар не показать: он есть на Android, iPhone и Windows."
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.TopStart) {
            scene.Content(Modifier.fillMaxWidth().height(420.dp).testTag("avatar3d-view"))
            // An error does not clear state, so a state that arrived earlier stays on screen next
            // to the error notice.
            if (state == null && error == null) {
                // индикатор, пока сцена не прислала ни состояния, ни ошибки
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }

        error?.let {
            Notice("Не удалось показать модель: $it", isError = true)
        }

        // The emotions group appears only after the first state has arrived.
        state?.let { st ->
            Group(
                title = "Эмоции",
                footnote = if (st.clips.isEmpty()) {
                    "В модели нет анимаций."
                } else {
                    "Кнопки — анимации из самой модели; переход между ними плавный." +
                        if (st.idle != null) {
                            " «${Avatar3d.clipTitle(st.idle)}» идёт фоном — нажмите, чтобы выключить или включить."
                        } else ""
                },
            ) {
                FlowRow(
                    Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (clip in st.clips) {
                        // The idle clip's chip follows idleOn, not current. For clips [idle, wave]
                        // with current = wave and idleOn = true, both chips are selected.
                        val selected = if (clip == st.idle) st.idleOn else clip == st.current
                        // Keying remember on scene and clip keeps the same click lambda across
                        // recompositions, unless one of them changes.
                        AppChip(
                            selected = selected,
                            onClick = remember(scene, clip) {
                                { scene.run(Avatar3d.playScript(clip)) }
                            },
                            label = { AppText(Avatar3d.clipTitle(clip)) },
                        )
                    }
                }
            }
        }

        // The pointer type picks the instruction text. Any model info from state is appended on
        // its own line.
        val mouse = scene.pointer == ScenePointer.Mouse
        val how = buildString {
            append(
                if (mouse) "Крутите мышью, колёсико — масштаб. Облачко следит глазами за курсором — по всему экрану."
                else "Крутите пальцем, щипок — масштаб. Пока палец на облачке, оно следит за ним глазами."
            )
            state?.info?.let { append("\n").append(it) }
        }
        // The script checks window.avatar first, so tapping before the page defines it does
        // nothing.
        Group(content = {
            ActionRow("Сбросить вид", onClick = remember(scene) { { scene.run("window.avatar&&window.avatar.reset()") } })
        }, footnote = how)
    }
}

const val AVATAR_3D_SHOWN = false
