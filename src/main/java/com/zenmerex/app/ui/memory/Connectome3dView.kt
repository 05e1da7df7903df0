package com.zenmerex.app.ui.memory

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.ui.common.WebScene
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.fieldColor
import com.zenmerex.app.ui.common.rememberWebScene
import com.zenmerex.app.ui.common.webHex
import com.zenmerex.app.ui.common.webRgba
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Объёмный вид коннектома: рисует веб-сцена, здесь — только мост: события со страницы и
 * вызовы в неё. Если сцена не встала, ушла в ошибку или идёт медленно — сдаёмся на список.
 */
// Столько ждём, пока страница объявит готовность; не встала — сдаёмся на список.
private const val READY_WAIT_MS = 15_000L

/**
 * Цвета темы для сцены как CSS-строки: страница красится палитрой приложения, вшитых цветов
 * тут нет. Меняется тема — меняется и карта.
 */
@Composable
fun sceneTheme(): Map<String, String> {
    val p = MaterialTheme.colorScheme
    return mapOf(
        "bg" to webHex(p.background),
        "ink" to webHex(p.onSurface),
        "ink2" to webHex(p.onSurfaceVariant),
        "line" to webHex(p.outline),
        "card" to webHex(cardColor()),
        "field" to webRgba(fieldColor()),
        "accent" to webHex(p.primary),
        // Цвет написанного на акценте.
        "onAccent" to webHex(p.onPrimary),
        "plate" to webRgba(p.background.copy(alpha = 0.72f)),
    )
}

/** Цвета видов для сцены, в том же формате. */
@Composable
fun kindColors(): Map<Connectome.Kind, String> =
    Connectome.Kind.entries.associateWith { webHex(it.color()) }

@Composable
fun Connectome3dView(
    spheres: List<Connectome3d.Sphere>,
    /** Виды, которые показать на сцене. */
    kinds: Set<Connectome.Kind>,
    opened: Set<String>,
    /** Сфера и запись, которые выделить на сцене; после отправки зовём [onSelected]. */
    select: Pair<String, String>?,
    /** Метка записи, на которую навести сцену. */
    focus: String?,
    /** Выделение отправлено на страницу. */
    onSelected: () -> Unit,
    onFocused: () -> Unit,
    /** Тронули сферу — её ключ. */
    onSphere: (String) -> Unit,
    /** Тронули связь: сфера и метка записи. */
    onChoose: (Connectome3d.Sphere, String) -> Unit,
    /** Страница сняла выбор. */
    onClear: () -> Unit,
    /**
     * Счётчик снятия выбора **снаружи**: при смене (и больше нуля) шлём `deselect` сами —
     * со страницы он тогда не придёт.
     */
    clear: Int,
    /** Сцена не встала или идёт медленно — текст причины; дальше показываем список. */
    onFailed: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Тронули тему: сфера, метка и имя. */
    onTheme: (String, id: String, name: String) -> Unit = { _, _, _ -> },
    /** Подсветка: метки записей по сферам; null — снять. */
    mark: Map<String, Set<String>>? = null,
    /** Линза для сцены; [JsonNull] — без линзы. */
    lens: JsonElement = JsonNull,
    /** Тронули кластер: сфера и метки его записей. */
    onIslands: (String, List<String>) -> Unit = { _, _ -> },
    /** Счётчик сброса выбора снаружи: при смене (и больше нуля) шлём `pick` без выбора. */
    clearPick: Int = 0,
): Boolean {
    // Ключ страницы — сама карта цветов: сменилась тема — сцена грузится заново.
    val theme = sceneTheme()
    val kindMap = kindColors()
    // The map compares by content, so recomposing with the same colors keeps the page, while a
    // theme change builds a new URL and reloads the scene.
    val page = remember(theme) { Connectome3d.pageUrl(theme) }
    // Keyed on the page, so a reloaded page starts not ready and every effect below waits for its
    // own onReady.
    val ready = remember(page) { mutableStateOf(false) }

    val view = rememberWebScene(
        url = page,
        background = MaterialTheme.colorScheme.background,
        cursor = { _, _ -> null },
        onMessage = { method, args ->
            when (method) {
                "onReady" -> ready.value = true
                "theme" -> {
                    // sphere and id are required or the event is dropped; a missing name becomes
                    // an empty string.
                    val s = args.get("sphere").getStr() ?: return@rememberWebScene
                    val id = args.get("id").getStr() ?: return@rememberWebScene
                    onTheme(s, id, args.get("name").getStr().orEmpty())
                }
                "select" -> {
                    // Сферу находим сами по ключу.
                    val s = spheres.firstOrNull { it.key == args.get("sphere").getStr() } ?: return@rememberWebScene
                    val tid = args.get("id").getStr() ?: return@rememberWebScene
                    onChoose(s, tid)
                }
                "deselect" -> onClear()
                "sphere" -> args.get("key").getStr()?.let(onSphere)
                "islands" -> {
                    val sphere = args.get("sphere").getStr() ?: return@rememberWebScene
                    // A missing ids array gives an empty list and non-string items are skipped;
                    // onIslands is still called.
                    val ids = (args.get("ids").getArr() ?: emptyList()).mapNotNull { it.getStr() }
                    onIslands(sphere, ids)
                }
                "onError" -> {
                    // Страница упала — дальше только список, не пустой экран.
                    val why = args.get("message").getStr()
                    // With no message, the text names missing WebGL as the cause.
                    onFailed("Объёмная карта здесь не открылась" +
                        (why?.let { ": $it" } ?: ": нет WebGL") + ". Показан список.")
                }
                "stalled" -> AppLog.w("Connectome3d", "stalled: $args")
                "slow" -> {
                    // Unlike stalled, which is only logged, slow switches to the list.
                    AppLog.w("Connectome3d", "slow: $args")
                    onFailed("Объёмная карта идёт на этом устройстве медленно — показан список.")
                }
            }
        },
    ) ?: return false   // сцены нет — вызывающий решает сам

    // Страница не объявилась за отведённое время — сдаёмся на список.
    LaunchedEffect(page) {
        // One check per page, after 15 000 ms; once onReady has arrived, this does nothing.
        delay(READY_WAIT_MS)
        if (!ready.value) onFailed("Объёмная карта здесь не открылась. Показан список.")
    }

    // Загружаем сцену заново при смене сфер, видов, открытых или цветов.
    LaunchedEffect(ready.value, spheres, kinds, opened, kindMap) {
        // The effect reruns when ready turns true, so the first load goes out only after onReady,
        // then again on any change to spheres, kinds, opened or kind colors.
        if (ready.value) {
            view.run(WebScene.call(
                "connectome", "load",
                Connectome3d.scene(spheres, kinds, opened, kindMap),
            ))
        }
    }

    // Выделяем на сцене запись, выбранную снаружи.
    LaunchedEffect(ready.value, select) {
        val pick = select ?: return@LaunchedEffect
        // Not ready yet: nothing is sent and onSelected is not called; ready is a key, so this
        // reruns and sends once the page is up.
        if (!ready.value) return@LaunchedEffect
        view.run(WebScene.call("connectome", "select", JsonPrimitive(pick.first), JsonPrimitive(pick.second)))
        onSelected()
    }

    // Наводим сцену на запись.
    LaunchedEffect(ready.value, focus) {
        val want = focus ?: return@LaunchedEffect
        if (!ready.value) return@LaunchedEffect
        // Есть выделение — наводить не нужно, только отмечаем.
        if (select != null) { onFocused(); return@LaunchedEffect }
        view.run(WebScene.call("connectome", "focus", JsonPrimitive(want)))
        onFocused()
    }

    // Подсветка: метки записей по сферам; null — снять всё.
    LaunchedEffect(ready.value, mark) {
        if (!ready.value) return@LaunchedEffect
        // A null mark becomes JsonNull, which clears the highlight; it is also sent on every
        // ready.
        val payload = mark?.let { mark ->
            JsonObject(mark.mapValues { (_, ids) ->
                JsonArray(ids.map { JsonPrimitive(it) })
            })
        } ?: JsonNull
        view.run(WebScene.call("connectome", "mark", payload))
    }

    // Линза: шлём как есть, JsonNull — снять.
    LaunchedEffect(ready.value, lens) {
        if (!ready.value) return@LaunchedEffect
        view.run(WebScene.call("connectome", "lens", lens))
    }

    // Выбор сбросили снаружи.
    LaunchedEffect(ready.value, clearPick) {
        // A zero counter sends nothing, but a positive one is sent again whenever ready turns
        // true, including after a page reload.
        if (ready.value && clearPick > 0) view.run(WebScene.call("connectome", "pick", JsonNull, JsonNull))
    }

    // Выделение сняли снаружи.
    LaunchedEffect(ready.value, clear) {
        // Same rule as clearPick: a positive counter is resent after a reload.
        if (ready.value && clear > 0) view.run(WebScene.call("connectome", "deselect"))
    }

    // Reached only when the scene exists; true tells the caller the 3D view is shown.
    view.Content(modifier)
    return true
}
