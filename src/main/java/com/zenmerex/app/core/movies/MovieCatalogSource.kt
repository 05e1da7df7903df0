package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Каталог фильмов: описание каталога подписано Ed25519 и проверяется по
 * зашитому в приложение ключу, сам файл сверяется с описанием по размеру
 * и SHA-256.
 *
 * Версия сверяется раз в сутки, файл перекачивается только при
 * изменении. Пока идёт проверка, показывается то, что уже на руках.
 */
class MovieCatalogSource(
    private val dir: File?,
    private val base: String = "https://catalog-host.example/updates",
    private val get: (String) -> ByteArray = { UpdateChannel.get(it) },
    private val now: () -> Long = { nowMs() },
    private val publicKey: String = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY=",
) {
    private val memory = Mutex()
    private var loaded: LoadedCatalog? = null

    /** Идёт ли сейчас фоновая проверка. */
    private var refreshing = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rating = MutableStateFlow(true)

    /** Показывать ли рейтинг Кинопоиска — общее для приложения значение из флагов каталога. */
    val kinopoiskRating: StateFlow<Boolean> get() { readState(); return rating }

    /** Состояние проверки каталога, хранится отдельно в films.state.json. */
    private data class State(val checkedAt: Long, val version: String, val kinopoiskRating: Boolean = true)
    private var state: State? = null

    /** Каталог для показа: что уже лежит на носителе — сразу, не дожидаясь
     *  сети, а проверка новой версии при необходимости идёт рядом. */
    suspend fun load(): LoadedCatalog = withContext(Dispatchers.IO) {
        // Memory comes first. A catalog read from disk is kept in memory, so the file is read only
        // once.
        val cached = memory.withLock { loaded ?: readKept()?.also { loaded = it } }
        if (cached != null) {
            // Проверка не чаще раза в сутки.
            val last = readState()?.checkedAt ?: 0L
            // With no saved state, last is 0, so the first load with a cached catalog starts a
            // check at once.
            if (now() - last >= DAY && !refreshing) {
                refreshing = true
                // Своя область, а не область экрана: уход с экрана проверку не отменяет.
                scope.launch { try { refresh() } finally { refreshing = false } }
            }
            return@withContext cached
        }
        // Reached only when nothing is on hand, so here the caller waits for the network.
        refresh() ?: error("Каталог фильмов не загрузился — проверьте связь и повторите")
    }

    /** То, что уже на руках, — и до проверки, и без связи вовсе. */
    fun cached(): LoadedCatalog? = loaded

    /** Проверки каталога идут по одной. */
    private val asking = Mutex()

    /** Свежий каталог, если он появился, иначе null. Ошибка проверки только
     *  пишется в лог и не трогает то, что было получено раньше. */
    private suspend fun refresh(): LoadedCatalog? = asking.withLock {
        // The state is read inside the lock, so a queued check sees what the previous one wrote.
        runCatching { fetchNewer(readState()) }
            .onFailure { AppLog.w("Movies", "the catalog was not checked", it) }
            .getOrNull()
            ?.also { fresh -> memory.withLock { loaded = fresh } }
    }

    private fun readKept(): LoadedCatalog? {
        val file = dir?.let { File(it, FILE) }?.takeIf { it.isFile } ?: return null
        // An unreadable or unparseable file gives null, and load then falls back to the network.
        return runCatching { LoadedCatalog.parse(file.readBytes()) }.getOrNull()
    }

    /** Подставить готовый каталог в обход проверки и загрузки. */
    fun preload(catalog: LoadedCatalog, kinopoiskRating: Boolean = true) {
        loaded = catalog
        // The check time is set to now, so no check runs for the next day.
        state = State(now(), "preloaded", kinopoiskRating)
        rating.value = kinopoiskRating
    }

    private fun readState(): State? {
        state?.let { return it }                   // уже читали — повторно не идём на носитель
        val file = dir?.let { File(it, STATE) }?.takeIf { it.isFile } ?: return null
        return runCatching {
            // Anything other than a JSON object fails the cast inside runCatching and gives null.
            val o = HJson.parseToJsonElement(file.readText()) as JsonObject
            State(
                checkedAt = (o["checkedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                version = (o["version"] as? JsonPrimitive)?.contentOrNull ?: "",
                kinopoiskRating = (o["kinopoiskRating"] as? JsonPrimitive)?.booleanOrNull ?: true,
            )
        }.getOrNull()?.also { state = it; rating.value = it.kinopoiskRating }
    }

    private fun writeState(s: State) {
        state = s; rating.value = s.kinopoiskRating
        val d = dir ?: return
        runCatching {
            d.mkdirs()
            File(d, STATE).writeText(JsonObject(mapOf(
                "checkedAt" to JsonPrimitive(s.checkedAt),
                "version" to JsonPrimitive(s.version),
                "kinopoiskRating" to JsonPrimitive(s.kinopoiskRating),
            )).toString())
        }
    }

    private fun fetchNewer(state: State?): LoadedCatalog? {
        fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.contentOrNull

        val json = get("$base/catalog/catalog.json")
        val sig = runCatching { B64.dec(get("$base/catalog/catalog.json.sig").decodeToString().trim()) }.getOrNull()
        // The signature covers the raw manifest bytes and is checked before they are parsed. A
        // missing or undecodable .sig file fails the same way as a wrong signature.
        if (sig == null || !Crypto.ed25519Verify(B64.dec(publicKey), json, sig))
            error("Подпись каталога фильмов не сходится")
        val manifest = HJson.parseToJsonElement(json.decodeToString()) as JsonObject
        val version = str(manifest, "version") ?: error("В описании каталога нет версии")

        val kinopoiskRating =
            ((manifest["flags"] as? JsonObject)?.get("kinopoiskRating") as? JsonPrimitive)?.booleanOrNull ?: true
        // Флаг рейтинга обновляется сразу, время и версия проверки остаются прежними.
        writeState(State(state?.checkedAt ?: 0L, state?.version ?: "", kinopoiskRating))

        // Only "films-" plus eight digits plus ".json" is accepted, so the name cannot carry a
        // path into the URL below.
        val newVersion = str(manifest, "file")
            ?.takeIf { Regex("films-\\d{8}\\.json").matches(it) }
            ?: error("В описании каталога странное имя файла")
        val file = loaded ?: readKept()
        // Версия та же — перекачивать нечего. Время всё равно ставится новое.
        if (state != null && state.version == version && (file != null || loaded != null)) {
            writeState(State(now(), version, kinopoiskRating))
            return null
        }

        val data = get("$base/catalog/$newVersion")
        // Размер и SHA-256 сверяются с подписанным описанием.
        val size = (manifest["bytes"] as? JsonPrimitive)?.longOrNull
        // A manifest without "bytes" counts as a size mismatch.
        if (size == null || data.size.toLong() != size) error("Размер каталога не сходится с описанием")
        // Lowercase hex with two characters per byte, so byte 0x0A gives "0a". The comparison is
        // case-sensitive against the manifest value.
        val hash = Crypto.sha256(data).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        if (hash != str(manifest, "sha256"))
            error("Контрольная сумма каталога не сходится")
        val catalog = LoadedCatalog.parse(data)
        // Файл пишется только после успешного разбора; ошибка записи не мешает показу.
        dir?.let { runCatching { it.mkdirs(); File(it, FILE).writeBytes(data) } }
        writeState(State(now(), version, kinopoiskRating))
        return catalog
    }

    companion object {
        private const val FILE = "films.json"
        private const val STATE = "films.state.json"
        /**
         * 86,400,000 ms.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
