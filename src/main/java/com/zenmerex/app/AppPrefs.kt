/*
 * Keeps the client settings in a PrefStore behind typed properties and functions that read the
 * store on each access; the per-account presence mains are the one cached value. Most setters end
 * in bump(), which raises version and rebuilds the presenceLook snapshot, so setters that skip it
 * change nothing that version observers can see. Theme settings are layered: while a custom theme
 * is active, font, agent bubbles and glass come from that theme's style, otherwise from common
 * keys, and setStyle and editChoice route writes to match. Construction runs two one-shot theme
 * migrations in order, and reading sttVocabulary may rewrite the stored list once per revision.
 */
package com.zenmerex.app

import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceScale
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.outbox.storeOutbox
import com.zenmerex.app.core.plans.PlanView
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.SpeedStore
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.SttConfig
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkEndpointer
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.ui.common.GlassKind
import com.zenmerex.app.ui.common.GlassMode
import com.zenmerex.app.ui.common.GlassPrefs
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.common.GlassZones
import com.zenmerex.app.ui.theme.Accent
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ChatLooks
import com.zenmerex.app.ui.theme.CustomTheme
import com.zenmerex.app.ui.theme.CustomThemes
import com.zenmerex.app.ui.theme.DisplayPrefs
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.InterfaceScale
import com.zenmerex.app.ui.theme.ReadyThemes
import com.zenmerex.app.ui.theme.TelegramThemes
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.ThemeStyle
import com.zenmerex.app.ui.video.VideoQuality
import com.zenmerex.app.ui.video.VideoSend
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * talkInterruptLearned writes this value straight into the hint counter, jumping it to this count.
 */
const val TALK_INTERRUPT_HINTS: Int = 2

private const val THEME_EXTRAS = "theme.custom.extra"

/**
 * Client preferences persisted in a [PrefStore]. [version] ticks on every
 * change the UI should react to.
 */
class AppPrefs(
    private val prefs: PrefStore,
    private val enterToSendDefault: Boolean = false,
) {
    private val _version = MutableStateFlow(0)
    /**
     * Only the count changes, so StateFlow always emits on a bump even when no reader-visible
     * value differs.
     */
    val version: StateFlow<Int> = _version

    // Per-account main assistant keys, cached so the presence snapshot needs no reads.
    @Volatile private var presenceMains: Map<String, String> = emptyMap()

    // Presence settings are read once into a snapshot and re-read on every write.
    private val _presenceLook = MutableStateFlow(readPresenceLook())
    /**
     * readPresenceLook reads presenceMains, so that field must stay declared above _presenceLook.
     * Kotlin runs property initialisers top to bottom, and a field declared later would still be
     * null at this point.
     */
    val presenceLook: StateFlow<PresenceLook> = _presenceLook

    /**
     * migrateThemes must run first so that themes lifted from the old keys also get a style from
     * migrateThemeStyles. _themeCopied is declared below this block and is not yet initialised
     * here.
     */
    init {
        migrateThemes()
        migrateThemeStyles()
    }

    // Id of a theme just copied from a preset, with the time of the copy; null = nothing to announce.
    private val _themeCopied = MutableStateFlow<Pair<String, Long>?>(null)
    val themeCopied: StateFlow<Pair<String, Long>?> = _themeCopied

    // Playback speed per player kind.
    val playerSpeeds: SpeedStore = object : SpeedStore {
        // The key is the enum constant's name, so renaming a PlayKind constant orphans its stored
        // speed and it reads as 1f again.
        override fun speed(kind: PlayKind): Float =
            prefs.getFloat("player.speed.${kind.name}", 1f)

        override fun setSpeed(kind: PlayKind, speed: Float) {
            // No bump() here, so a speed change does not tick version.
            prefs.edit().putFloat("player.speed.${kind.name}", speed).apply()
        }
    }

    /**
     * Every settings change re-reads all presence settings, even when the change is unrelated. An
     * equal PresenceLook is not re-emitted by the StateFlow, so presence observers only wake on
     * real presence changes.
     */
    private fun bump() {
        _version.value += 1
        _presenceLook.value = readPresenceLook()
    }

    /**
     * A missing or unknown name ends in System, because runCatching also catches the failure of !!
     * when the store returns null.
     */
    var themeMode: ThemeMode
        get() = runCatching { ThemeMode.valueOf(prefs.getString("theme", "System")!!) }
            .getOrDefault(ThemeMode.System)
        set(v) {
            prefs.edit().putString("theme", v.name).apply()
            bump()
        }

    var accent: Accent
        get() = runCatching { Accent.valueOf(prefs.getString("accent", "Violet")!!) }
            .getOrDefault(Accent.Violet)
        set(v) {
            prefs.edit().putString("accent", v.name).apply()
            bump()
        }

    /**
     * migrateThemes removes this key once theme.v2 is set, so after that this reads the default
     * unless something writes it again.
     */
    var lightPalette: String
        get() = str("theme.light", "zenmerex")
        set(v) {
            // setStr writes and bumps, like every setter that uses it.
            setStr("theme.light", v)
        }

    var darkPalette: String
        get() = str("theme.dark", "zenmerex")
        set(v) {
            setStr("theme.dark", v)
        }

    /** Falls back to the accent's brand palette while none was chosen. */
    var brandPalette: String
        get() = prefs.getString("theme.brand", null) ?: accent.brandId
        set(v) {
            // Once written, the brand no longer follows accent changes.
            setStr("theme.brand", v)
        }

    /**
     * With a custom theme active, the font comes from that theme's style and the common theme.font
     * key is ignored.
     */
    var uiFont: String
        get() = ownStyle()?.font ?: str("theme.font", "inter")
        set(v) {
            // setStyle writes into the active custom theme when there is one, otherwise into
            // theme.font.
            setStyle({ it.copy(font = v) }, { setStr("theme.font", v) })
        }

    /**
     * Each read decodes both JSON strings again, so callers that loop over the themes should read
     * this once into a local.
     */
    var customThemes: List<CustomTheme>
        get() = CustomThemes.fromJson(
            prefs.getString("theme.custom", null),
            prefs.getString("theme.custom.extra", null),
        )
        set(v) {
            // Themes and extras go through one editor and one apply, so the two keys are written
            // together.
            writeThemes(prefs.edit(), v).apply()
            bump()
        }

    /** Writes the themes together with their extras. */
    private fun writeThemes(e: PrefStore.Editor, v: List<CustomTheme>) =
        e.putString("theme.custom", CustomThemes.toJson(v))
            .putString("theme.custom.extra", CustomThemes.extrasJson(v))

    /** Id of the active custom theme or preset; null = standard. */
    var activeCustomTheme: String?
        get() = prefs.getString("theme.active", null)?.takeIf { it.isNotBlank() }
        set(v) {
            // null is stored as an empty string, and the getter turns blank back into null.
            setStr("theme.active", v ?: "")
        }

    var chatLookLight: ChatLook
        get() = ChatLooks.decode(prefs.getString("chat.look.light", null))
        set(v) {
            setStr("chat.look.light", ChatLooks.encode(v))
        }

    var chatLookDark: ChatLook
        get() = ChatLooks.decode(prefs.getString("chat.look.dark", null))
        set(v) {
            setStr("chat.look.dark", ChatLooks.encode(v))
        }

    var bubbleDirection: GradientDirection
        get() = runCatching { GradientDirection.valueOf(str("chat.direction", "Horizontal")) }
            .getOrDefault(GradientDirection.Horizontal)
        set(v) {
            setStr("chat.direction", v.name)
        }

    /**
     * No bump() here: the width is saved, but version observers are not told.
     */
    var chatsPanelWidth: Float
        get() = prefs.getFloat("shell.chatsPanelWidth", 300f)
        set(v) {
            prefs.edit().putFloat("shell.chatsPanelWidth", v).apply()
        }

    /**
     * PlanView.of receives null when nothing is stored and decides the fallback.
     */
    var plansView: PlanView
        get() = PlanView.of(
            prefs.getString("plans.view", null),
        )
        set(v) {
            setStr("plans.view", v.id)
        }

    /**
     * The true default applies only to the common key. A custom theme's style carries its own
     * value.
     */
    var agentBubbles: Boolean
        get() = ownStyle()?.agentBubbles ?: bool("chat.agentBubbles", true)
        set(v) {
            setStyle({ it.copy(agentBubbles = v) }, { setBool("chat.agentBubbles", v) })
        }

    var glass: GlassPrefs
        get() = ownStyle()?.glass ?: glassPrefs("glass")
        set(v) {
            setStyle({ it.copy(glass = v) }, { setGlassPrefs("glass", v) })
        }

    var bubbleGlass: GlassPrefs
        get() = ownStyle()?.bubbleGlass ?: glassPrefs("glass.bubble")
        set(v) {
            setStyle({ it.copy(bubbleGlass = v) }, { setGlassPrefs("glass.bubble", v) })
        }

    /**
     * An active custom theme's style decides the zones as a whole, and the common zone keys are
     * then ignored.
     */
    var glassZones: GlassZones
        get() = ownStyle()?.glassZones ?: glassZonesPrefs()
        set(v) {
            setStyle({ it.copy(glassZones = v) }, { setGlassZonesPrefs(v) })
        }

    /** Only zones switched on get their own glass. */
    private fun glassZonesPrefs(): GlassZones = GlassZones(
        GlassZone.entries.filter { bool("glass.zone.${it.name}" + "", false) }
            .associateWith { glassPrefs("glass.zone.${it.name}") },
    )

    /**
     * A zone not in v.own keeps its old glass keys and only has its switch set to false, so
     * turning it back on restores its earlier look. Each setGlassPrefs call bumps as well, so one
     * change can tick version several times.
     */
    private fun setGlassZonesPrefs(v: GlassZones) {
        GlassZone.entries.forEach { zone ->
            val mine = v.own[zone]
            if (mine != null) setGlassPrefs("glass.zone.${zone.name}", mine)
            prefs.edit().putBoolean("glass.zone.${zone.name}" + "", mine != null).apply()
        }
        bump()
    }

    /** The style kept outside any custom theme. */
    fun commonStyle() = ThemeStyle(
        font = str("theme.font", "inter"),
        agentBubbles = bool("chat.agentBubbles", true),
        glass = glassPrefs("glass"),
        bubbleGlass = glassPrefs("glass.bubble"),
        glassZones = glassZonesPrefs(),
    )

    /**
     * This returns null both with no active id and with a preset active, because presets are not
     * in customThemes. A custom theme without a style shows the common style, so changes to the
     * common keys show through it.
     */
    private fun ownStyle(): ThemeStyle? =
        activeCustomTheme
            ?.let { id -> customThemes.firstOrNull { it.id == id } }
            ?.let { it.choice.style ?: commonStyle() }

    /** Changes the style of the active custom theme, or the common one when there is none. */
    private fun setStyle(change: (ThemeStyle) -> ThemeStyle, common: () -> Unit) {
        // In the theme branch the customThemes setter bumps once. In the common branch the bump
        // comes from the given lambda's setter. An active preset id falls through to the common
        // keys.
        val id = activeCustomTheme
        if (id != null && customThemes.any { it.id == id }) {
            // Only the matching theme is rebuilt. A theme with no style first takes a copy of the
            // common style and then gets the change applied, so the result no longer tracks the
            // common keys.
            customThemes = customThemes.map { theme ->
                if (theme.id != id) return@map theme
                val style = theme.choice.style ?: commonStyle()
                theme.copy(choice = theme.choice.copy(style = change(style)))
            }
        } else {
            common()
        }
    }

    /**
     * Refraction and highlights live under the .edge and .shine floats. The booleans .refraction
     * and .highlights only pick the default when no float is stored, for example 24f or 0f for
     * refraction. The bend default is 0.85 for a stored kind of Clear and 0.7 otherwise.
     */
    private fun glassPrefs(k: String) = GlassPrefs(
        mode = runCatching { GlassMode.valueOf(str("$k.mode", "Off")) }
            .getOrDefault(GlassMode.Off),
        kind = runCatching { GlassKind.valueOf(str("$k.kind", "Regular")) }
            .getOrDefault(GlassKind.Regular),
        opacity = prefs.getFloat("$k.opacity", 0.35f),
        frost = prefs.getFloat("$k.frost", 0.5f),
        refraction = prefs.getFloat("$k.edge", if (bool("$k.refraction", true)) 24f else 0f),
        bend = prefs.getFloat(
            "$k.bend",
            if (str("$k.kind", "Regular") == "Clear") 0.85f else 0.7f,
        ),
        highlights = prefs.getFloat("$k.shine", if (bool("$k.highlights", true)) 0.5f else 0f),
        dispersion = prefs.getFloat("$k.dispersion", 0f),
    )

    /**
     * Every float key is written, so from then on the boolean fallbacks in glassPrefs no longer
     * matter for this prefix.
     */
    private fun setGlassPrefs(k: String, v: GlassPrefs) {
        prefs.edit()
            .putString("$k.mode", v.mode.name)
            .putString("$k.kind", v.kind.name)
            .putFloat("$k.opacity", v.opacity)
            .putFloat("$k.frost", v.frost)
            .putFloat("$k.edge", v.refraction)
            .putFloat("$k.shine", v.highlights)
            .putFloat("$k.bend", v.bend)
            .putFloat("$k.dispersion", v.dispersion)
            .apply()
        bump()
    }

    /** The theme choice in effect: active custom theme, else preset, else standard. */
    fun themeChoice(): ThemeChoice {
        // The lookup tries custom themes first and then TelegramThemes presets. An unknown id ends
        // in the default ThemeChoice().
        val owned = activeCustomTheme?.let { id ->
            customThemes.firstOrNull { it.id == id }?.choice ?: TelegramThemes.preset(id)?.choice
        }
        // The font is always replaced by uiFont, which itself reads the active custom theme's
        // style or theme.font.
        return (owned ?: ThemeChoice()).copy(font = uiFont)
    }

    /**
     * With no active theme the check tests null against the id list and gives false.
     */
    val ownThemeActive: Boolean get() = activeCustomTheme in customThemes.map { it.id }

    /** Edits the active custom theme; with a preset active, edits a new copy of it instead. */
    fun editChoice(change: (ThemeChoice) -> ThemeChoice) {
        // The change is applied to the active custom theme in place.
        val id = activeCustomTheme
        if (id != null && customThemes.any { it.id == id }) {
            customThemes = customThemes.map { if (it.id == id) it.copy(choice = change(it.choice)) else it }
            return
        }
        // With a preset active, or none at all, a copy is made. ReadyThemes.find picks the base,
        // and the standard theme is used when nothing matches.
        val base = ReadyThemes.find(id) ?: ReadyThemes.standard
        // The common style goes into the base before change runs, and font is forced to system
        // afterwards, so change cannot set the font of a fresh copy.
        val theme = CustomTheme(
            id = newThemeId(),
            name = uniqueThemeName(customThemes, ReadyThemes.title(base) + ""),
            choice = change(base.choice.copy(style = commonStyle())).copy(font = "system"),
        )
        // The setter and then setStr each bump, so one copy ticks version twice.
        customThemes = customThemes + theme
        activeCustomTheme = theme.id
        // The copy time is paired with the id so the UI can tell copies apart and announce each
        // one. themeCopyTold clears it afterwards.
        _themeCopied.value = theme.id to Clock.System.now().toEpochMilliseconds()
    }

    /**
     * Only clears the announcement. The copied theme and its active state stay.
     */
    fun themeCopyTold() { _themeCopied.value = null }

    /**
     * Only stored here. Nothing in this class acts on the flag.
     */
    var themesSync: Boolean
        get() = prefs.getBoolean("themes.sync", false)
        set(v) {
            prefs.edit().putBoolean("themes.sync", v).apply()
            bump()
        }

    /**
     * A theme without a style is edited starting from the common style. Going through editChoice
     * means an active preset is first copied into a new custom theme.
     */
    fun editStyle(change: (ThemeStyle) -> ThemeStyle) =
        editChoice { it.copy(style = change(it.style ?: commonStyle())) }

    fun selectTheme(id: String?) {
        // The literal id standard and null both clear the active theme.
        activeCustomTheme = id?.takeIf { it != "standard" }
    }

    /**
     * The new theme snapshots what is in effect now, with the active theme's style or the common
     * one, and then becomes active.
     */
    fun createTheme(): CustomTheme {
        val theme = CustomTheme(
            id = newThemeId(),
            name = uniqueThemeName(customThemes, "Моя тема"),
            choice = themeChoice().copy(font = "system", style = ownStyle() ?: commonStyle()),
        )
        customThemes = customThemes + theme
        activeCustomTheme = theme.id
        return theme
    }

    fun renameTheme(id: String, name: String) {
        // Example: a padded name is trimmed and then cut to 60 characters. An all-space name
        // leaves the theme as it was.
        val n = name.trim().take(60)
        if (n.isBlank()) return
        // An unknown id rewrites the unchanged list, and that still bumps.
        customThemes = customThemes.map { if (it.id == id) it.copy(name = n) else it }
    }

    fun deleteTheme(id: String) {
        // The active id is cleared first so it never names a theme that is gone.
        if (activeCustomTheme == id) activeCustomTheme = null
        customThemes = customThemes.filterNot { it.id == id }
    }

    private fun newThemeId(): String {
        // Example: 1000 ms in base 36 is rs, and the first four characters of a random UUID's text
        // form follow it.
        val t = Clock.System.now().toEpochMilliseconds().toString(36)
        return "" + t + Uuid.random().toString().take(4)
    }

    /**
     * Tries base, then base 2 up to base 999. first throws if every one of those is taken.
     */
    private fun uniqueThemeName(themes: List<CustomTheme>, base: String): String {
        val taken = themes.map { it.name }.toSet()
        if (base !in taken) return base
        return (2..999).map { "$base $it" }.first { it !in taken }
    }

    /** One-time move of the old per-field theme settings into a custom theme. */
    private fun migrateThemes() {
        // The theme.v2 flag is written in the same apply as the migrated data, so the migration
        // runs once.
        if (prefs.getBoolean("theme.v2", false)) return

        // The old per-field getters still work here because their keys are removed only at the
        // end.
        var themes = customThemes
        var active = activeCustomTheme
        // The old fields are lifted only when the active id names neither a custom theme nor a
        // TelegramThemes preset.
        if (active == null || (themes.none { it.id == active } && TelegramThemes.preset(active) == null)) {
            val lifted = ThemeChoice(
                light = lightPalette,
                dark = darkPalette,
                brand = brandPalette,
                lookLight = chatLookLight,
                lookDark = chatLookDark,
                direction = bubbleDirection,
            )
            // Old fields equal to the defaults make no theme, and the stale id is dropped.
            if (lifted != ThemeChoice()) {
                val theme = CustomTheme(newThemeId(), uniqueThemeName(themes, "Моя тема"), lifted)
                themes = themes + theme
                active = theme.id
            } else {
                active = null
            }
        }
        // The old wallpaper-colours switch becomes a theme of its own.
        if (prefs.getBoolean("dynamicColor", false)) {
            // The copy is based on the chosen custom theme when there is one, otherwise on the
            // matching ReadyThemes entry or the standard one. Its name is taken from that source.
            val source = themes.firstOrNull { it.id == active }
            val sourceName = source?.let { it.name } ?: ReadyThemes.title(ReadyThemes.find(active) ?: ReadyThemes.standard)
            val sourceChoice = source?.choice ?: (ReadyThemes.find(active) ?: ReadyThemes.standard).choice
            val dynamic = CustomTheme(
                id = newThemeId(),
                name = uniqueThemeName(themes, "$sourceName — цвета обоев"),
                choice = sourceChoice.copy(
                    font = "system",
                    dynamic = true,
                ),
            )
            themes = themes + dynamic
            active = dynamic.id
        }
        // Themes, active id, the cleared switch and the removal of the old keys all go in one
        // editor together with the theme.v2 flag. No bump() is done, since nothing observes yet
        // during construction.
        writeThemes(prefs.edit(), themes)
            .putString("theme.active", active ?: "")
            .putBoolean("dynamicColor", false)
            .remove("theme.light").remove("theme.dark").remove("theme.brand")
            .remove("chat.look.light").remove("chat.look.dark").remove("chat.direction")
            .putBoolean("theme.v2", true)
            .apply()
    }

    /** One-time fill of the common style into custom themes that have none. */
    private fun migrateThemeStyles() {
        if (prefs.getBoolean("theme.v3", false)) return
        // Each styleless theme gets a frozen copy of today's common style, so later edits to the
        // common keys no longer change it.
        val style = commonStyle()
        val migrated = customThemes.map { theme ->
            if (theme.choice.style != null) theme
            else theme.copy(choice = theme.choice.copy(style = style))
        }
        writeThemes(prefs.edit(), migrated).putBoolean("theme.v3", true).apply()
    }

    /**
     * migrateThemes turns this switch into a theme only once. Once theme.v2 is set, setting it
     * here just stores the flag.
     */
    var dynamicColor: Boolean
        get() = prefs.getBoolean("dynamicColor", false)
        set(v) { prefs.edit().putBoolean("dynamicColor", v).apply(); bump() }

    private fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)

    private fun setBool(key: String, v: Boolean) {
        prefs.edit().putBoolean(key, v).apply()
        bump()
    }

    /**
     * Lets other code in the module use the same key read and bumping write.
     */
    internal fun flag(key: String, def: Boolean) = bool(key, def)
    internal fun setFlag(key: String, v: Boolean) = setBool(key, v)

    /**
     * The ?: def covers a store that returns null for a stored null.
     */
    private fun str(key: String, def: String) = prefs.getString(key, def) ?: def

    private fun setStr(key: String, v: String) {
        prefs.edit().putString(key, v).apply()
        bump()
    }

    /**
     * No bump() here, so version observers do not see filter changes.
     */
    var movieFilter: String?
        get() = prefs.getString("movies.filter", null)
        set(v) {
            prefs.edit().putString("movies.filter", v).apply()
        }

    var movieGrid: Boolean
        get() = bool("movies.grid", true)
        set(v) {
            setBool("movies.grid", v)
        }

    var diffLineNumbers: Boolean
        get() = bool("diffLineNumbers", true)
        set(v) {
            setBool("diffLineNumbers", v)
        }

    var wrapDiffs: Boolean
        get() = bool("wrapDiffs", false)
        set(v) {
            setBool("wrapDiffs", v)
        }

    var expandTools: Boolean
        get() = bool("expandTools", false)
        set(v) {
            setBool("expandTools", v)
        }

    var compactTools: Boolean
        get() = bool("compactTools", true)
        set(v) {
            setBool("compactTools", v)
        }

    var developerMenu: Boolean
        get() = bool("developerMenu", false)
        set(v) {
            setBool("developerMenu", v)
        }

    /**
     * The getter hands back the store's own set. The setter stores a new one and bumps.
     */
    var hiddenSpheres: Set<String>
        get() = prefs.getStringSet("hiddenSpheres", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("hiddenSpheres", v).apply()
            bump()
        }

    var hiddenMachines: Set<String>
        get() = prefs.getStringSet("hiddenMachines", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("hiddenMachines", v).apply()
            bump()
        }

    /**
     * With nothing stored, the constructor's enterToSendDefault decides.
     */
    var enterToSend: Boolean
        get() = bool("enterToSend", enterToSendDefault)
        set(v) {
            setBool("enterToSend", v)
        }
    var quickReaction: String
        get() {
            // A value outside Reactions.QUICK stays stored but reads as empty.
            val v = str("quickReaction", "")
            // Only reactions from the quick set are accepted.
            return if (v in Reactions.QUICK) v else ""
        }
        set(v) = setStr("quickReaction", v)

    /**
     * Each field is a fresh store read. agentBubbles may come from the active custom theme.
     */
    fun displayPrefs(): DisplayPrefs = DisplayPrefs(
        expandTools = expandTools,
        diffLineNumbers = diffLineNumbers,
        wrapDiffs = wrapDiffs,
        compactTools = compactTools,
        agentBubbles = agentBubbles,
        quickReaction = quickReaction,
        haptics = haptics,
    )

    var videoQuality: VideoQuality
        get() = VideoQuality.of(str("send.videoQuality", "720"))
        set(v) {
            // The stored id is written and bumped first, and VideoSend.quality is updated after
            // it. The getter never pushes a value into VideoSend.
            setStr("send.videoQuality", v.id)
            VideoSend.quality = v
        }

    var foldersGrid: Boolean
        get() = bool("foldersGrid", true)
        set(v) {
            setBool("foldersGrid", v)
        }

    var foldersShowHidden: Boolean
        get() = bool("foldersShowHidden", false)
        set(v) {
            setBool("foldersShowHidden", v)
        }

    var foldersChatsBottom: Boolean
        get() = bool("foldersChatsBottom", false)
        set(v) {
            setBool("foldersChatsBottom", v)
        }

    var notifyPermissions: Boolean
        get() = bool("notifyPermissions", true)
        set(v) {
            setBool("notifyPermissions", v)
        }

    var notifyQuestions: Boolean
        get() = bool("notifyQuestions", true)
        set(v) {
            setBool("notifyQuestions", v)
        }

    var notifyLimits: Boolean
        get() = bool("notifyLimits", true)
        set(v) {
            setBool("notifyLimits", v)
        }

    var notifyErrors: Boolean
        get() = bool("notifyErrors", true)
        set(v) {
            setBool("notifyErrors", v)
        }

    var notificationPreview: Boolean
        get() = bool("notificationPreview", true)
        set(v) {
            setBool("notificationPreview", v)
        }

    /** How to notify while the app is open: "silent", "foreground" or "none". */
    var foregroundNotifications: String
        get() = str("fgNotify", "silent")
        set(v) {
            // The setter does not check that the value is one of the documented three.
            setStr("fgNotify", v)
        }

    var resumePolicy: String
        get() = str("resumePolicy", "online_only")
        set(v) = setStr("resumePolicy", v)

    /**
     * Shares the lastAgent key with lastAgent below. Only this setter bumps.
     */
    var defaultAgent: String
        get() = str("lastAgent", "codex")
        set(v) = setStr("lastAgent", v)

    var uploadLocation: String
        get() = str("uploadLocation", "workspace")
        set(v) = setStr("uploadLocation", v)

    /**
     * A blank entry is stored as the default folder instead.
     */
    var uploadDir: String
        get() = str("uploadDir", ".happier/uploads")
        set(v) = setStr("uploadDir", v.ifBlank { ".happier/uploads" })

    var secureScreen: Boolean
        get() = bool("secureScreen", false)
        set(v) {
            setBool("secureScreen", v)
        }

    var onboardingDone: Boolean
        get() = bool("onboarding.done", false)
        set(v) = setBool("onboarding.done", v)

    var onboardingSetupPending: Boolean
        get() = bool("onboarding.setupPending", false)
        set(v) = setBool("onboarding.setupPending", v)

    var savedChatFiles: String
        get() = str("people.savedFiles", "")
        set(v) = setStr("people.savedFiles", v)

    var chatsHome: String
        get() = str("onboarding.chatsHome", "ours")
        set(v) = setStr("onboarding.chatsHome", v)

    var appLockMode: String
        // The old biometric switch maps to "open".
        get() = str("appLock", if (bool("biometricLock", false)) "open" else "off")
        set(v) {
            // The legacy biometricLock key is removed, so the fallback in the getter no longer
            // applies.
            prefs.edit().putString("appLock", v).remove("biometricLock").apply()
            bump()
        }

    /**
     * The value is not range-checked on read or write.
     */
    var appLockIdleMinutes: Int
        get() = prefs.getInt("appLockIdle", 5)
        set(v) {
            prefs.edit().putInt("appLockIdle", v).apply()
            bump()
        }

    var textScale: Float
        get() = prefs.getFloat("textScale", 1f)
        set(v) {
            prefs.edit().putFloat("textScale", v).apply()
            bump()
        }

    /**
     * Clamping on both read and write keeps out-of-range stored values from ever reaching callers.
     */
    var uiScale: Float
        get() = InterfaceScale.clamp(prefs.getFloat("uiScale", 1f))
        set(v) {
            prefs.edit().putFloat("uiScale", InterfaceScale.clamp(v)).apply()
            bump()
        }

    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) {
            prefs.edit().putBoolean("haptics", v).apply()
            bump()
        }

    fun assistantConsent(channel: String): Boolean =
        channel in (prefs.getStringSet("assistantConsent", emptySet()) ?: emptySet())

    fun setAssistantConsent(channel: String, on: Boolean) {
        // current + channel and current - channel build new sets, so the set returned by the store
        // is never modified in place. A duplicate add or a missing remove leaves the contents as
        // they were.
        val current = prefs.getStringSet("assistantConsent", emptySet()) ?: emptySet()
        prefs.edit()
            .putStringSet("assistantConsent", if (on) current + channel else current - channel)
            .apply()
        bump()
    }

    var busyDelivery: Delivery
        get() = runCatching { Delivery.valueOf(prefs.getString("busyDelivery", "Steer")!!) }
            .getOrDefault(Delivery.Steer)
        set(v) {
            prefs.edit().putString("busyDelivery", v.name).apply()
            bump()
        }

    var showReasoning: Boolean
        get() = prefs.getBoolean("showReasoning", true)
        set(v) {
            prefs.edit().putBoolean("showReasoning", v).apply()
            bump()
        }

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notificationsEnabled", true)
        set(v) {
            prefs.edit().putBoolean("notificationsEnabled", v).apply()
            bump()
        }

    var peopleShowTyping: Boolean
        get() = bool("peopleShowTyping", true)
        set(v) = setBool("peopleShowTyping", v)

    var emojiRecent: String
        get() = str("", "")
        set(v) = prefs.edit().putString("", v).apply()

    var emojiDocked: Boolean
        get() = bool("", false)
        set(v) = setBool("", v)

    var chatSidePanels: Set<String>
        get() = prefs.getStringSet("chat.sidePanels", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("chat.sidePanels", v).apply()
            bump()
        }

    /**
     * No bump() here, like the other recent lists.
     */
    var reactionRecent: String
        get() = prefs.getString("reactions.recent", "") ?: ""
        set(v) { prefs.edit().putString("reactions.recent", v).apply() }

    var emojiTones: String
        get() = prefs.getString("", "") ?: ""
        set(v) { prefs.edit().putString("", v).apply() }

    /** Emoji panel height in dp; 0 = default. */
    var emojiKeyboardHeight: Int
        get() = prefs.getInt("emoji.keyboardDp", 0)
        set(v) { prefs.edit().putInt("emoji.keyboardDp", v).apply() }

    var pendingFriendLink: String?
        get() = prefs.getString("pendingFriendLinkV1", null)
        set(v) {
            val e = prefs.edit()
            // A null value removes the key, so the getter then returns null.
            if (v == null) e.remove("pendingFriendLinkV1") else e.putString("pendingFriendLinkV1", v)
            e.apply()
        }

    var profilePromptLater: String?
        get() = prefs.getString("profilePromptLaterV1", null)
        set(v) {
            val e = prefs.edit()
            if (v == null) e.remove("profilePromptLaterV1") else e.putString("profilePromptLaterV1", v)
            e.apply()
        }

    var inboxFeedJson: String?
        get() = prefs.getString("inboxFeedV1", null)
        set(v) { prefs.edit().putString("inboxFeedV1", v).apply() }

    var inboxFailuresJson: String?
        get() = prefs.getString("inboxFailuresV1", null)
        set(v) { prefs.edit().putString("inboxFailuresV1", v).apply() }

    var notifyOnDone: Boolean
        get() = prefs.getBoolean("notifyOnDone", true)
        set(v) {
            prefs.edit().putBoolean("notifyOnDone", v).apply()
            bump()
        }

    var backgroundLink: Boolean
        get() = prefs.getBoolean("backgroundLink", false)
        set(v) {
            prefs.edit().putBoolean("backgroundLink", v).apply()
            bump()
        }

    var askedNotificationPermission: Boolean
        get() = prefs.getBoolean("askedNotif", false)
        set(v) { prefs.edit().putBoolean("askedNotif", v).apply() }

    var pinnedProjects: Set<String>
        get() = prefs.getStringSet("pinnedProjects", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("pinnedProjects", v).apply(); bump() }

    var collapsedProjects: Set<String>
        get() = prefs.getStringSet("collapsedProjects", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("collapsedProjects", v).apply(); bump() }

    var showTools: Boolean
        get() = prefs.getBoolean("showTools", true)
        set(v) {
            prefs.edit().putBoolean("showTools", v).apply()
            bump()
        }

    /**
     * The STT URL, key and model are trimmed on write and bump, because resolveStt reads them.
     */
    var sttBaseUrl: String
        get() = prefs.getString("sttBaseUrl", "") ?: ""
        set(v) { prefs.edit().putString("sttBaseUrl", v.trim()).apply(); bump() }
    var sttApiKey: String
        get() = prefs.getString("sttApiKey", "") ?: ""
        set(v) { prefs.edit().putString("sttApiKey", v.trim()).apply(); bump() }
    var sttModel: String
        get() = prefs.getString("sttModel", "") ?: ""
        set(v) { prefs.edit().putString("sttModel", v.trim()).apply(); bump() }
    /** Cached list of STT models, stored comma-separated. */
    var sttModelsCache: List<String>
        get() = (prefs.getString("sttModelsCache", "") ?: "").split(',').filter { it.isNotBlank() }
        set(v) { prefs.edit().putString("sttModelsCache", v.joinToString(",")).apply() }

    /** Puts new terms in front of the STT vocabulary, skipping ones already there. */
    fun addSttTerms(words: List<String>) {
        // The current text is kept after the new terms.
        val current = sttVocabulary
        val known = vocabularyTerms(current)
        // Example: words " Kotlin " and "kotlin" with no Kotlin term yet give a single "Kotlin",
        // placed in front of the current text.
        val fresh = words.map { it.trim() }
            .filter { w -> w.isNotEmpty() && known.none { it.equals(w, ignoreCase = true) } }
            .distinctBy { it.lowercase() }
        // When nothing is new, nothing is written and there is no bump.
        if (fresh.isEmpty()) return
        // A blank current list gives just the new terms, with no trailing comma.
        val merged = fresh.joinToString(", ") + if (current.isBlank()) "" else ", " + current.trimStart()
        sttVocabulary = merged
    }

    /** Comma-separated STT hint terms; a stored list is upgraded once to the current revision. */
    var sttVocabulary: String
        get() {
            // With nothing stored, the default is returned without being written, so this branch
            // never stamps a revision.
            var stored = prefs.getString("sttVocabulary", null) ?: return DEFAULT_STT_VOCABULARY
            val rev = prefs.getInt("sttVocabularyRevision", 0)
            // A list already at the current revision is returned as stored.
            if (rev >= STT_VOCABULARY_REVISION) return stored
            val terms = vocabularyTerms(stored)
            val known = terms.map { it.lowercase() }.toSet()

            // The owner's old default list is swapped for the current default, custom terms kept.
            if (rev < 3 && known.containsAll(vocabularyTerms(OWNERS_STT_VOCABULARY).map { it.lowercase() })) {
                // The extra forms are treated as owner terms when custom terms are filtered, even
                // though they are not part of the containsAll check.
                val ownerSet = (vocabularyTerms(OWNERS_STT_VOCABULARY) + OWNERS_STT_VOCABULARY_FORMS)
                    .map { it.lowercase() }.toSet()
                val active = vocabularyTerms(DEFAULT_STT_VOCABULARY)
                // A custom term is kept only when it is neither an owner term nor already in the
                // default list, compared case-insensitively.
                val custom = terms.filter {
                    it.lowercase() !in ownerSet && active.none { w -> w.equals(it, ignoreCase = true) }
                }
                stored = (active + custom).joinToString(", ")
            }

            // A list lacking any neutral term is the user's own: keep it as it is.
            val compactKeys = vocabularyTerms(stored).map { it.lowercase() }.toSet()
            // Stamping the revision here means this read-time migration runs once. The getter
            // writes to the store but does not bump.
            if (vocabularyTerms(NEUTRAL_STT_VOCABULARY).any { it.lowercase() !in compactKeys }) {
                prefs.edit()
                    .putString("sttVocabulary", stored)
                    .putInt("sttVocabularyRevision", STT_VOCABULARY_REVISION)
                    .apply()
                return stored
            }
            // Only loanwords not yet in the list are appended, so repeated upgrades add no
            // duplicates.
            val semantic = LOANWORDS.filter { it.lowercase() !in compactKeys }
            // Trailing commas and spaces are cut, and a blank list is dropped, so the result never
            // starts with a comma.
            val head = listOf(stored.trimEnd().trimEnd(',')).filter { it.isNotBlank() }
            val merged = (head + semantic).joinToString(", ")
            prefs.edit()
                .putString("sttVocabulary", merged)
                .putInt("sttVocabularyRevision", STT_VOCABULARY_REVISION)
                .apply()
            return merged
        }
        set(v) {
            // Any written list is stamped current, so a hand-edited list is never migrated
            // afterwards.
            prefs.edit()
                .putString("sttVocabulary", v)
                .putInt("sttVocabularyRevision", STT_VOCABULARY_REVISION)
                .apply()
            bump()
        }
    var sttLanguage: String
        // "auto" = no language is sent.
        get() = prefs.getString("sttLanguage", "auto") ?: "auto"
        set(v) { prefs.edit().putString("sttLanguage", v).apply(); bump() }
    var keepFailedAudio: Boolean
        get() = prefs.getBoolean("keepFailedAudio", true)
        set(v) { prefs.edit().putBoolean("keepFailedAudio", v).apply(); bump() }

    /**
     * Same key as defaultAgent, but this setter does not bump.
     */
    var lastAgent: String
        get() = prefs.getString("lastAgent", "codex") ?: "codex"
        set(v) { prefs.edit().putString("lastAgent", v).apply() }

    var launchHelpers: Boolean
        get() = prefs.getBoolean("launchHelpers", false)
        set(v) { prefs.edit().putBoolean("launchHelpers", v).apply() }
    var launchWriteAsMe: Boolean
        get() = prefs.getBoolean("launchWriteAsMe", false)
        set(v) { prefs.edit().putBoolean("launchWriteAsMe", v).apply() }

    // Ids of finished games already seen, space-separated.
    fun gameEndSeen(id: String): Boolean =
        prefs.getString("games.endSeen", null)?.split(' ')?.contains(id) ?: false

    fun markGameEndSeen(id: String) {
        // The id is removed and then appended, so it moves to the newest end.
        val ids = (prefs.getString("games.endSeen", null)?.split(' ')
            ?.filter { it.isNotBlank() && it != id } ?: emptyList()) + id
        // Only the newest GAME_ENDS_KEPT ids are kept. The 201st mark drops the oldest.
        prefs.edit().putString("games.endSeen", ids.takeLast(GAME_ENDS_KEPT).joinToString(" ")).apply()
    }

    fun lastModel(agent: String): String? = prefs.getString("model_$agent", null)
    fun setLastModel(agent: String, v: String?) { prefs.edit().putString("model_$agent", v).apply() }

    /**
     * Last permission mode per agent; "safe-yolo" when none was picked. A stored
     * "default" counts only when it was picked explicitly.
     */
    fun lastPermission(agent: String): String {
        val v = prefs.getString("perm_$agent", null)
        // Example: a stored default without permPicked reads as safe-yolo. A stored yolo, or a
        // picked default, reads as stored.
        return if (v != null && (v != "default" || prefs.getBoolean("permPicked_$agent", false))) v
               else "safe-yolo"
    }
    fun setLastPermission(agent: String, v: String) {
        // Every explicit set also marks the mode as picked, so a default chosen here is kept.
        prefs.edit().putString("perm_$agent", v).putBoolean("permPicked_$agent", true).apply()
    }
    var lastMachineId: String?
        get() = prefs.getString("lastMachineId", null)
        set(v) { prefs.edit().putString("lastMachineId", v).apply() }
    var lastDirectory: String?
        get() = prefs.getString("lastDirectory", null)
        set(v) { prefs.edit().putString("lastDirectory", v).apply() }

    fun lastEffort(agent: String): String? = prefs.getString("effort_$agent", null)
    fun setLastEffort(agent: String, v: String?) { prefs.edit().putString("effort_$agent", v).apply() }

    fun machineFilter(account: String): String? = prefs.getString("machineFilter_$account", null)
    /**
     * A null machine id removes the entry, so the getter then returns null.
     */
    fun setMachineFilter(account: String, machineId: String?) {
        (if (machineId == null) prefs.edit().remove("machineFilter_$account")
         else prefs.edit().putString("machineFilter_$account", machineId)).apply()
        bump()
    }

    fun tunnelLink(host: String): String? = prefs.getString("tunnel.link.$host", null)
    fun setTunnelLink(host: String, link: String?) {
        (if (link == null) prefs.edit().remove("tunnel.link.$host")
         else prefs.edit().putString("tunnel.link.$host", link)).apply()
        bump()
    }

    /**
     * Kept per session. A session with nothing stored reads false.
     */
    fun autoSpeak(sessionId: String): Boolean =
        prefs.getBoolean("autoSpeak.$sessionId", false)

    fun setAutoSpeak(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("autoSpeak.$sessionId", on).apply()
        bump()
    }

    fun ttsReadAll(sessionId: String): Boolean =
        prefs.getBoolean("ttsReadAll.$sessionId", false)
    fun setTtsReadAll(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("ttsReadAll.$sessionId", on).apply()
        bump()
    }

    /**
     * Unlike the other per-session TTS flags, this one defaults to true.
     */
    fun ttsStress(sessionId: String): Boolean =
        prefs.getBoolean("ttsStress.$sessionId", true)
    fun setTtsStress(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("ttsStress.$sessionId", on).apply()
        bump()
    }

    // Without a stored mode the old on/off switch decides: on = Rare.
    fun talkFillers(): TalkFillers =
        TalkFillers.entries.firstOrNull { it.wire == prefs.getString("talkFillersMode", "") }
            ?: if (prefs.getBoolean("talkFillers", true)) TalkFillers.Rare else TalkFillers.Off
    fun setTalkFillers(mode: TalkFillers) {
        // Once a mode is written, the old talkFillers boolean is no longer consulted.
        prefs.edit().putString("talkFillersMode", mode.wire).apply()
    }

    fun talkMic(): TalkAudio.MicMode =
        if (prefs.getString("", "clean") == "phone") TalkAudio.MicMode.Phone else TalkAudio.MicMode.Clean
    fun setTalkMic(mode: TalkAudio.MicMode) {
        prefs.edit().putString("", mode.wire).apply()
    }

    fun talkBargeIn(): Boolean = prefs.getBoolean("talkBargeIn", true)
    fun setTalkBargeIn(on: Boolean) = prefs.edit().putBoolean("talkBargeIn", on).apply()

    fun talkEchoCanceller(): Boolean = prefs.getBoolean("talkEchoCanceller", false)
    fun setTalkEchoCanceller(on: Boolean) = prefs.edit().putBoolean("talkEchoCanceller", on).apply()

    // Stored values outside the allowed set fall back to the default.
    fun talkContinueMs(): Int = prefs.getInt("talkContinueMs", 2000).let {
        if (it in TalkEndpointer.CONTINUES_MS) it else 2000
    }
    /**
     * Not validated: a value outside CONTINUES_MS is stored but still reads as 2000.
     */
    fun setTalkContinueMs(ms: Int) = prefs.edit().putInt("talkContinueMs", ms).apply()

    fun talkEndSilenceMs(): Int = prefs.getInt("talkEndSilenceMs", 1500).let {
        if (it in TalkEndpointer.END_SILENCES_MS) it else 1500
    }
    /**
     * Likewise, a value outside END_SILENCES_MS reads as 1500.
     */
    fun setTalkEndSilenceMs(ms: Int) = prefs.edit().putInt("talkEndSilenceMs", ms).apply()

    // Input device name; null = system default.
    fun talkInput(): String? = prefs.getString("talkInput", null)?.takeIf { it.isNotBlank() }
    /**
     * A blank name is stored but reads back as null, the system default.
     */
    fun setTalkInput(name: String?) = prefs.edit().putString("talkInput", name).apply()

    // Output device name; null = system default.
    fun talkOutput(): String? = prefs.getString("talkOutput", null)?.takeIf { it.isNotBlank() }
    fun setTalkOutput(name: String?) = prefs.edit().putString("talkOutput", name).apply()

    fun talkScreens(): Boolean = prefs.getBoolean("talkScreens", true)
    fun setTalkScreens(on: Boolean) {
        prefs.edit().putBoolean("talkScreens", on).apply()
    }

    fun talkOnlyMe(): Boolean = prefs.getBoolean("talkOnlyMe", true)
    fun setTalkOnlyMe(on: Boolean) = prefs.edit().putBoolean("talkOnlyMe", on).apply()

    fun talkWholeScreen(): Boolean = prefs.getBoolean("talkWholeScreen", false)
    fun setTalkWholeScreen(on: Boolean) = prefs.edit().putBoolean("talkWholeScreen", on).apply()

    // How many times the interrupt hint was shown.
    fun talkInterruptHints(): Int = prefs.getInt("talkInterruptHints", 0)
    /**
     * Read, add one, write. This is not atomic across threads.
     */
    fun countTalkInterruptHint() = prefs.edit().putInt("talkInterruptHints", talkInterruptHints() + 1).apply()
    fun talkInterruptLearned() = prefs.edit().putInt("talkInterruptHints", TALK_INTERRUPT_HINTS).apply()

    /**
     * The Face default here is what readPresenceLook uses.
     */
    fun presenceLayout(default: PresenceLayout = PresenceLayout.Face): PresenceLayout =
        PresenceLayout.of(prefs.getString("presenceLayout", null), default)
    fun setPresenceLayout(layout: PresenceLayout) {
        prefs.edit().putString("presenceLayout", layout.key).apply()
        bump()
    }

    fun presenceScale(): Float =
        PresenceScale.of(prefs.getFloat("presenceScale", 1f))
    fun setPresenceScale(scale: Float) {
        // PresenceScale.of is applied on both write and read, so the stored value is always one it
        // accepts.
        prefs.edit().putFloat("presenceScale", PresenceScale.of(scale)).apply()
        bump()
    }

    fun presencePillWay(): PillWay =
        PillWay.of(prefs.getString("presencePillWay", null))
    fun setPresencePillWay(way: PillWay) {
        prefs.edit().putString("presencePillWay", way.key).apply()
        bump()
    }

    // Presence flags are stored as "1"/"0"; a missing key means "not set".
    internal fun presenceFlagOrNull(key: String): Boolean? =
        prefs.getString("presence.$key", null)?.let { it == "1" }
    /**
     * Flags are stored as strings. The getter maps any value other than 1 to false.
     */
    internal fun setPresenceFlag(key: String, on: Boolean) {
        prefs.edit().putString("presence.$key", if (on) "1" else "0").apply()
        bump()
    }
    /**
     * The default applies only while the key is missing.
     */
    private fun presenceFlag(key: String, def: Boolean): Boolean = presenceFlagOrNull(key) ?: def

    internal fun presenceLongOrNull(key: String): Long? =
        prefs.getString("presence.$key", null)?.toLongOrNull()
    internal fun setPresenceLong(key: String, value: Long) {
        prefs.edit().putString("presence.$key", value.toString()).apply()
        bump()
    }

    internal fun presenceStringOrNull(key: String): String? =
        prefs.getString("presence.$key", null)
    /**
     * null is stored as an empty string, so presenceStringOrNull then returns an empty string
     * rather than null.
     */
    internal fun setPresenceString(key: String, value: String?) {
        prefs.edit().putString("presence.$key", value.orEmpty()).apply()
        bump()
    }

    /** Falls back to the old overlay switch while the flag is unset. */
    fun presenceShown(): Boolean =
        presenceFlagOrNull("shown") ?: prefs.getBoolean("presenceOverlay", false)

    /**
     * Writing the new flag means the presenceOverlay fallback no longer applies.
     */
    fun setPresenceShown(on: Boolean) = setPresenceFlag("shown", on)

    @Deprecated(
        "HFORK-1119: one place", ReplaceWith("presenceShown()"),
    )
    fun presenceOverlay(): Boolean = presenceShown()

    @Deprecated(
        "HFORK-1119: one place", ReplaceWith("setPresenceShown(on)"),
    )
    fun setPresenceOverlay(on: Boolean) = setPresenceShown(on)

    fun presenceNoise(): Boolean = presenceFlag("noise", true)
    fun setPresenceNoise(on: Boolean) = setPresenceFlag("noise", on)

    fun presenceParticles(): Boolean = presenceFlag("particles", true)
    fun setPresenceParticles(on: Boolean) = setPresenceFlag("particles", on)

    fun presenceBackdrop(): PresenceBackdrop =
        PresenceBackdrop.of(presenceStringOrNull("backdrop"))
    fun setPresenceBackdrop(v: PresenceBackdrop) = setPresenceString("backdrop", v.key)

    fun presenceStand(): PresenceStand =
        PresenceStand.of(presenceStringOrNull("stand"))
    fun setPresenceStand(v: PresenceStand) = setPresenceString("stand", v.key)

    fun presenceShrink(): Boolean = presenceFlag("shrink", true)
    fun setPresenceShrink(on: Boolean) = setPresenceFlag("shrink", on)

    fun presenceOthersWithNews(): Boolean = presenceFlag("othersNews", true)
    fun setPresenceOthersWithNews(on: Boolean) = setPresenceFlag("othersNews", on)

    fun presenceIncoming(): PresenceIncoming =
        PresenceIncoming.of(presenceStringOrNull("incoming"))
    fun setPresenceIncoming(v: PresenceIncoming) = setPresenceString("incoming", v.key)

    // Quiet until this time in epoch millis; 0 = not quiet.
    fun presenceQuietUntil(): Long = presenceLongOrNull("quietUntil") ?: 0L
    fun setPresenceQuietUntil(until: Long) = setPresenceLong("quietUntil", until)

    fun presenceQuietNight(): Boolean = presenceFlag("quietNight", false)
    fun setPresenceQuietNight(on: Boolean) = setPresenceFlag("quietNight", on)

    /**
     * Example: with quietUntil at 0 this is true only when quietNight is on and
     * QuietNight.covers(now).
     */
    fun presenceQuiet(now: Long = System.currentTimeMillis()): Boolean =
        presenceQuietUntil() > now || (presenceQuietNight() && QuietNight.covers(now))

    fun presenceMain(account: String): String? {
        // Hits come from the cache and never touch the store.
        presenceMains[account]?.let { return it }
        // A missing or blank entry is not cached, so it is looked up again on every call.
        val stored = presenceStringOrNull("main.$account")?.takeIf { it.isNotBlank() } ?: return null
        presenceMains = presenceMains + (account to stored)
        return stored
    }

    fun setPresenceMain(account: String, key: String?) {
        // The cache is updated before setPresenceString, because that call's bump rebuilds
        // presenceLook from presenceMains. The reverse order would publish the old map.
        presenceMains = if (key.isNullOrBlank()) presenceMains - account
                        else presenceMains + (account to key)
        setPresenceString("main.$account", key)
    }

    /**
     * Built from store reads plus the cached mains, so mains only hold accounts already looked up
     * or set.
     */
    private fun readPresenceLook() = PresenceLook(
        form       = presenceLayout(),
        scale      = presenceScale(),
        pillWay    = presencePillWay(),
        stand      = presenceStand(),
        shrink     = presenceShrink(),
        backdrop   = presenceBackdrop(),
        outfit     = presenceOutfit(),
        particles  = presenceParticles(),
        noise      = presenceNoise(),
        shown      = presenceShown(),
        othersWithNews = presenceOthersWithNews(),
        incoming   = presenceIncoming(),
        quietUntil = presenceQuietUntil(),
        quietNight = presenceQuietNight(),
        mains      = presenceMains,
    )

    fun presenceOutfit(): OutfitChoice =
        OutfitChoice.of(prefs.getString("presenceOutfit", null))
    fun setPresenceOutfit(choice: OutfitChoice) {
        prefs.edit().putString("presenceOutfit", choice.key).apply()
        bump()
    }

    /** Saved position for a slot ("app" or "overlay"), both coordinates in 0..1. */
    fun presencePlace(slot: String): PresencePoint? {
        PresencePoint.decode(prefs.getString("presence.place.$slot", null))?.let { return it }
        // Older versions kept the position under talk bubble/overlay keys; migrate it once.
        val legacyKey = when (slot) { "app" -> "talkBubble"; "overlay" -> "talkOverlay"; else -> null } ?: return null
        val x = prefs.getFloat(legacyKey + "", -1f)
        val y = prefs.getFloat(legacyKey + "", -1f)
        if (x !in 0f..1f || y !in 0f..1f) return null
        // The migrated point is written under the new key, so later calls decode it directly.
        return PresencePoint(x, y).also { setPresencePlace(slot, it) }
    }
    fun setPresencePlace(slot: String, point: PresencePoint) {
        // Example: a point of x 1.2 and y -0.1 is saved as x 1 and y 0.
        prefs.edit().putString(
            "presence.place.$slot",
            point.copy(x = point.x.coerceIn(0f, 1f), y = point.y.coerceIn(0f, 1f)).encode(),
        ).apply()
    }

    fun ttsSeed(sessionId: String): Int? {
        val v = prefs.getInt("" + sessionId, -1)
        // Negative values, including the -1 default for a missing entry, read as no seed. Only
        // seeds of 0 or more survive a round trip.
        return if (v >= 0) v else null
    }
    fun setTtsSeed(sessionId: String, seed: Int?) {
        (if (seed == null) prefs.edit().remove("" + sessionId)
         else prefs.edit().putInt("" + sessionId, seed)).apply()
        bump()
    }

    fun ttsVoice(sessionId: String): String? = prefs.getString("ttsVoice.$sessionId", null)
    fun setTtsVoice(sessionId: String, voiceId: String?) {
        (if (voiceId == null) prefs.edit().remove("ttsVoice.$sessionId")
         else prefs.edit().putString("ttsVoice.$sessionId", voiceId)).apply()
        bump()
    }

    /**
     * Off by default for every host until set.
     */
    fun tunnelOn(host: String): Boolean = prefs.getBoolean("tunnel.on.$host", false)
    fun setTunnelOn(host: String, on: Boolean) {
        prefs.edit().putBoolean("tunnel.on.$host", on).apply()
        bump()
    }

    /** The tunnel route for a host, only when the tunnel is on and the link points at that host. */
    fun tunnelRoute(host: String): TunnelRoute? =
        if (!tunnelOn(host)) null else tunnelLink(host)?.let { TunnelRoute.parse(it) }?.takeIf { it.host == host }

    /**
     * A missing draft reads as an empty string, so an empty text in setDraft removes the key.
     */
    fun draft(key: String): String = prefs.getString("draft_$key", "") ?: ""

    /** An empty text removes the draft. */
    fun setDraft(key: String, text: String) {
        prefs.edit().let { if (text.isEmpty()) it.remove("draft_$key") else it.putString("draft_$key", text) }.apply()
    }

    fun dictationJobs(): String? = prefs.getString("dictation_jobs", null)

    /**
     * Saves the dictation jobs and, optionally, a draft in one synchronous commit.
     * Returns whether the commit succeeded.
     */
    fun saveDictation(json: String?, draft: Pair<String, String>? = null): Boolean {
        // Jobs and draft share one editor, so they are saved together or not at all.
        val e = prefs.edit()
        if (json == null) e.remove("dictation_jobs") else e.putString("dictation_jobs", json)
        if (draft != null) {
            val (k, t) = draft
            if (t.isEmpty()) e.remove("draft_$k") else e.putString("draft_$k", t)
        }
        // commit is synchronous, and any exception is turned into false.
        return runCatching { e.commit() }.getOrDefault(false)
    }

    /**
     * Saves the jobs alone, with no draft.
     */
    fun setDictationJobs(json: String?): Boolean = saveDictation(json)

    @Volatile var dictationOwner: Any? = null

    fun outbox(account: String): String? = prefs.getString("outbox_$account", null)

    fun setOutbox(account: String, json: String?, draftKeys: List<String> = emptyList()) {
        storeOutbox(prefs, account, json, draftKeys)
    }

    fun peopleOutbox(account: String): String? = prefs.getString("people_outbox_$account", null)
    /**
     * Written with a synchronous commit whose result is ignored, and without a bump.
     */
    fun setPeopleOutbox(account: String, json: String?) {
        prefs.edit().let { if (json == null) it.remove("people_outbox_$account") else it.putString("people_outbox_$account", json) }
            .commit()
    }

    /** Local STT settings win over the account's; a blank model means [DEFAULT_STT_MODEL]. */
    fun resolveStt(fromAccount: SttConfig?): SttConfig =
        SttConfig.resolve(sttBaseUrl, sttApiKey, sttModel.ifBlank { DEFAULT_STT_MODEL }, fromAccount, DEFAULT_STT_URL)

    companion object {
        const val DEFAULT_SERVER = "https://server.example"
        const val DEFAULT_STT_URL = "https://server.example/stt/v1"
        const val DEFAULT_STT_MODEL = "small"
        // Cap on ids kept by markGameEndSeen.
        const val GAME_ENDS_KEPT = 200

        private val LOANWORDS = listOf(
            "", "", "", "", "", "", "", "",
        )

        private val OWNERS_STT_VOCABULARY_FORMS = listOf(
            "", "", "", "", "", "", "", "", "", "", "", "", "",
        )

        private fun vocabularyTerms(list: String): List<String> = SttHints.terms(list)

        // Raising this re-runs the sttVocabulary read migration for lists stamped lower. The
        // owner-list swap applies only to lists below 3.
        const val STT_VOCABULARY_REVISION = 4
        // A stored list must contain every one of these terms before loanwords are added to it.
        private const val NEUTRAL_STT_VOCABULARY =
            "ZenmeRex, ChatGPT, Codex, Claude, Telegram, WhatsApp, GitHub, Windows, Android, iPhone, Wi-Fi, Bluetooth, USB, PDF, API"
        // The owner's former default list, recognised when migrating old vocabularies.
        private const val OWNERS_STT_VOCABULARY =
            "Happier, ZenmeRex, Codex, Claude, Claude Code, Android, Kotlin, Compose, APK, GitHub, commit, push, pull request, merge, deploy, Docker, Caddy, Nextcloud, Immich, Navidrome, Plane, CRM, Acme, MCP, Telegram, Timeweb, API, JSON, UI, UX"
        // This list begins with all the neutral terms, so the default list always passes the
        // neutral check.
        const val DEFAULT_STT_VOCABULARY =
            "ZenmeRex, ChatGPT, Codex, Claude, Telegram, WhatsApp, GitHub, Windows, Android, iPhone, Wi-Fi, Bluetooth, USB, PDF, API, ризонинг, деплой, мерж, промпт, коммит, релиз, фича, баг"
    }
}
