package com.zenmerex.app.core.assistants

/**
 * Built-in avatar packs and the helpers that resolve their asset paths and colours.
 */
object AssistantAvatars {

    /**
     * This matches the id of the spritesheet prototype pack in [packs]. pack() looks packs up by
     * this string, so the two must change together.
     */
    const val HK47_DEMO = "hk47-demo"

    /**
     * This matches the id of the still-pose prototype pack in [packs].
     */
    const val HK47_STATES = "hk47-states"

    /** Moods an avatar can be shown in. */
    enum class Mood(val id: String, val title: String) {
        /**
         * The id becomes part of the asset name as "<pack>-<id>" (for example
         * "avatars/mint-neutral.webp"), so changing it changes which file is looked up.
         */
        Neutral("neutral", "Покой"),
        Happy("happy", "Радость"),
        Thinking("thinking", "Размышляет"),
        Caring("caring", "Забота"),

        /** Speaking. */
        Speaking("speaking", "Говорит"),

        /** Gives a command. */
        Command("command", "Передача команды"),

        /** Approves / affirms. */
        Approval("approval", "Одобрение"),

        /** Sarcasm / irony. */
        Irony("irony", "Ирония"),
    }

    /** Which tab an avatar shows up in. */
    enum class Section(val title: String) {
        /**
         * packsIn filters on these constants, so a pack whose section has no constant here cannot
         * be listed.
         */
        Fluffies("Пушистики"), Cats("Котики"), Dogs("Собаки"), Critters("Зверята"),
        Elements("Стихии"), Space("Космос"), Robots("Роботы"), Fantasy("Фэнтези"),
        Halloween("Хэллоуин"),
    }

    /**
     * A spritesheet animation: [frames] frames on a grid [columns] cells wide, each cell
     * [cell] px square, played at [frameMs] per frame.
     */
    data class Sprite(
        val path: String,
        val frames: Int,
        val frameMs: Int,
        val columns: Int = 4,
        val cell: Int = 256,
    ) {
        /**
         * Converting to Long before multiplying keeps frames * frameMs from overflowing Int. For
         * example, 16 frames at 90 ms give 1440 ms.
         */
        val durationMs: Long get() = frames.toLong() * frameMs
    }

    /**
     * An avatar pack. Still assets are named "<id>-<pose>" under avatars/, so the id doubles as
     * the file-name prefix.
     */
    data class Pack(
        val id: String,
        /** Display name. */
        val title: String,
        /** The avatar's colour. */
        val color: Long,
        /** The tab this avatar is listed in. */
        val section: Section = Section.Fluffies,
        /** Whether the avatar is listed by [packsIn]. */
        val offered: Boolean = true,
        /** Moods the pack has poses for. */
        val poses: List<Mood> = emptyList(),
        /** Spritesheet animations per mood. */
        val sprites: Map<Mood, Sprite> = emptyMap(),
        /** Whether this is a floating avatar. */
        val floating: Boolean = false,
        /** Optional mood -> available still fallback (for example speaking -> happy). */
        val staticFallbacks: Map<Mood, Mood> = emptyMap(),
        /** Extra poses beyond the universal moods: stable id -> display name. */
        val extraPoses: Map<String, String> = emptyMap(),
        /** Theme this floating pack belongs to; null matches any theme. */
        val floatingBase: String? = null,
    )

    /** Poses shipped by the posed packs. */
    private val stillPoses: List<Mood> = listOf(
        Mood.Neutral, Mood.Happy, Mood.Thinking, Mood.Caring, Mood.Approval, Mood.Irony,
    )

    /** Moods without their own still - mapped to the nearest still pose. */
    private val stillFallbacks: Map<Mood, Mood> = mapOf(
        Mood.Speaking to Mood.Happy,
        Mood.Command to Mood.Approval,
    )

    /** The extra small emotions (the ids are part of the asset file names). */
    private val moodExtras: LinkedHashMap<String, String> = linkedMapOf(
        "surprised" to "Удивление",
        "sad" to "Грусть",
        "shy" to "Смущение",
        "bored" to "Скука",
        "annoyed" to "Недовольство",
    )

    /**
     * This reads stillPoses, stillFallbacks and moodExtras, so they must stay declared above
     * [packs]. Object properties initialise in order, and a later declaration would still be null
     * while packs is built. Setting floatingBase to the pack's own id means a posed pack only
     * passes the theme check when the original theme is that same id.
     */
    private fun posed(pack: Pack): Pack = pack.copy(
        poses = stillPoses,
        floating = true,
        staticFallbacks = stillFallbacks,
        extraPoses = moodExtras,
        floatingBase = pack.id,
    )

    /**
     * Cloud packs keep the default section, Fluffies, and get the full posed set.
     */
    private fun cloud(id: String, title: String, color: Long) = posed(Pack(id, title, color))

    /** All built-in avatar packs. */
    val packs: List<Pack> = listOf(
        cloud("mint", "Мята", 0xFF5CC8A8),
        cloud("coral", "Коралл", 0xFFFF7F6B),
        cloud("lavender", "Лаванда", 0xFFA98BE0),
        cloud("sunny", "Солнце", 0xFFF2BE3C),
        cloud("sky", "Небо", 0xFF5BB2F0),
        cloud("pink", "Розовый", 0xFFF28AB8),
        cloud("emerald", "Изумруд", 0xFF2EAD6B),
        cloud("tangerine", "Мандарин", 0xFFFF9A3C),
        cloud("cosmic", "Космическое облачко", 0xFF5B3FA8),
        cloud("aurora", "Северное сияние", 0xFF3CC9B0),
        // Cats - posed.
        posed(Pack("blackcat", "Чёрный кот", 0xFF3A3A44, Section.Cats)),
        posed(Pack("gingercat", "Рыжий кот", 0xFFE9893A, Section.Cats)),
        posed(Pack("siamese", "Сиамский кот", 0xFFC9A98A, Section.Cats)),
        posed(Pack("british", "Британец", 0xFF8C98A8, Section.Cats)),
        posed(Pack("calico", "Трёхцветная кошка", 0xFFD9A066, Section.Cats)),
        // Cats - without poses.
        Pack("mainecoon", "Мейн-кун", 0xFFA6784F, Section.Cats),
        Pack("scottishfold", "Шотландская вислоухая", 0xFFB7B3AE, Section.Cats),
        Pack("ragdoll", "Рэгдолл", 0xFFC7B3A5, Section.Cats),
        Pack("bengal", "Бенгальская кошка", 0xFFC98B3E, Section.Cats),
        Pack("persian", "Персидская кошка", 0xFFE6CDB9, Section.Cats),
        Pack("russianblue", "Русская голубая", 0xFF7E8EA0, Section.Cats),
        Pack("sphynx", "Сфинкс", 0xFFD9B8A6, Section.Cats),
        Pack("tabby", "Полосатый дворовый кот", 0xFF9A8268, Section.Cats),
        // Dogs - without poses.
        Pack("corgi", "Корги", 0xFFE0A15A, Section.Dogs),
        Pack("husky", "Хаски", 0xFFBBB0AA, Section.Dogs),
        Pack("shibainu", "Сиба-ину", 0xFFD9945A, Section.Dogs),
        Pack("goldenretriever", "Золотистый ретривер", 0xFFE3B567, Section.Dogs),
        Pack("dachshund", "Такса", 0xFF8A5A3F, Section.Dogs),
        Pack("frenchbulldog", "Французский бульдог", 0xFFB08A72, Section.Dogs),
        Pack("beagle", "Бигль", 0xFFB98A5E, Section.Dogs),
        Pack("germanshepherd", "Немецкая овчарка", 0xFF8F6B45, Section.Dogs),
        Pack("pug", "Мопс", 0xFFC09A78, Section.Dogs),
        Pack("pomeranian", "Шпиц", 0xFFE8B070, Section.Dogs),
        Pack("samoyed", "Самоед", 0xFFE8DCCF, Section.Dogs),
        Pack("mixedbreed", "Дворняжка", 0xFFA9825C, Section.Dogs),
        // Space - posed.
        posed(Pack("sun", "Солнышко", 0xFFF5B82E, Section.Space)),
        posed(Pack("mercury", "Меркурий", 0xFF9A9186, Section.Space)),
        posed(Pack("venus", "Венера", 0xFFE0B26B, Section.Space)),
        posed(Pack("earth", "Земля", 0xFF3E8FD6, Section.Space)),
        posed(Pack("mars", "Марс", 0xFFD2603E, Section.Space)),
        posed(Pack("jupiter", "Юпитер", 0xFFC99B6E, Section.Space)),
        posed(Pack("saturn", "Сатурн", 0xFFD9C48A, Section.Space)),
        posed(Pack("uranus", "Уран", 0xFF7FD0D6, Section.Space)),
        posed(Pack("neptune", "Нептун", 0xFF3F63D1, Section.Space)),
        // Halloween - posed.
        posed(Pack("jackolantern", "Тыква-фонарь", 0xFFEA8A32, Section.Halloween)),
        posed(Pack("sheetghost", "Привидение-простыня", 0xFFDDEAF2, Section.Halloween)),
        posed(Pack("nightbat", "Ночная мышка", 0xFF584379, Section.Halloween)),
        posed(Pack("dracula", "Дракула", 0xFF963B59, Section.Halloween)),
        posed(Pack("witchgirl", "Ведьмочка в шляпе", 0xFFA282CA, Section.Halloween)),
        posed(Pack("mummykid", "Мумия-малыш", 0xFFE1D4B6, Section.Halloween)),
        posed(Pack("skull", "Черепок", 0xFFE5DFC9, Section.Halloween)),
        posed(Pack("flameskull", "Огненный черепок", 0xFFF5A044, Section.Halloween)),
        // Halloween - without poses.
        Pack("ghost", "Облачко-привидение", 0xFFDDEAF2, Section.Halloween),
        Pack("bat", "Облачко-мышка", 0xFF584379, Section.Halloween),
        Pack("vampire", "Облачко-вампир", 0xFF963B59, Section.Halloween),
        Pack("mummy", "Облачко-мумия", 0xFFE1D4B6, Section.Halloween),
        Pack("witch", "Облачко-ведьмочка", 0xFFA282CA, Section.Halloween),
        // Critters - posed.
        posed(Pack("fox", "Лисёнок", 0xFFE98B43, Section.Critters)),
        posed(Pack("raccoon", "Енот", 0xFF8D929A, Section.Critters)),
        posed(Pack("panda", "Панда", 0xFFD8DDE1, Section.Critters)),
        posed(Pack("owl", "Совёнок", 0xFFB7946D, Section.Critters)),
        posed(Pack("bunny", "Зайчик", 0xFFD6C9D4, Section.Critters)),
        posed(Pack("hedgehog", "Ёжик", 0xFFA88260, Section.Critters)),
        posed(Pack("bear", "Медвежонок", 0xFFAC7953, Section.Critters)),
        // Elements - posed.
        posed(Pack("flame", "Огонёк", 0xFFFF963E, Section.Elements)),
        posed(Pack("droplet", "Капелька", 0xFF59BCE8, Section.Elements)),
        posed(Pack("icicle", "Льдинка", 0xFFA2DFEE, Section.Elements)),
        posed(Pack("leaf", "Листочек", 0xFF72B958, Section.Elements)),
        posed(Pack("bolt", "Молния", 0xFFF2CD44, Section.Elements)),
        posed(Pack("pebble", "Камушек", 0xFF9CABA6, Section.Elements)),
        posed(Pack("flower", "Цветочек", 0xFFF2CA59, Section.Elements)),
        // Robots - posed.
        posed(Pack("combat", "Боевой дроид", 0xFFA64C3E, Section.Robots)),
        posed(Pack("protocol", "Протокольный андроид", 0xFFE2E5E8, Section.Robots)),
        posed(Pack("utility", "Дроид-техник", 0xFFE48A36, Section.Robots)),
        posed(Pack("pilot", "Андроид-пилот", 0xFF647383, Section.Robots)),
        posed(Pack("probe", "Зонд-разведчик", 0xFF343943, Section.Robots)),
        posed(Pack("miner", "Шахтёрский дрон", 0xFFD6AC36, Section.Robots)),
        posed(Pack("medic", "Медицинский дроид", 0xFFDCE8E2, Section.Robots, offered = false)),
        posed(Pack("sentinel", "Страж", 0xFF293C65, Section.Robots)),
        posed(Pack("core", "ИИ-ядро", 0xFF35C8C9, Section.Robots)),
        posed(Pack("courier", "Курьерский дрон", 0xFFE8893B, Section.Robots)),
        posed(Pack("warden", "Страж-надзиратель", 0xFF293A57, Section.Robots)),
        posed(Pack("scout", "Лёгкий разведчик", 0xFF607F61, Section.Robots)),
        posed(Pack("engineer", "Инженер", 0xFF667D94, Section.Robots)),
        posed(Pack("titan", "Тяжёлый боевой мех", 0xFF8B929B, Section.Robots)),
        posed(Pack("phantom", "Инфильтратор", 0xFF29252F, Section.Robots)),
        posed(Pack("pathfinder", "Исследователь планет", 0xFFD3C4A8, Section.Robots)),
        // Fantasy - elementals.
        posed(Pack("elementalfire", "Элементаль огня", 0xFFF08C36, Section.Fantasy)),
        posed(Pack("elementalwater", "Элементаль воды", 0xFF49B8C5, Section.Fantasy)),
        posed(Pack("elementalearth", "Элементаль земли", 0xFF7B8661, Section.Fantasy)),
        posed(Pack("elementalair", "Элементаль воздуха", 0xFFA2BDCF, Section.Fantasy)),
        // Fantasy - golems.
        posed(Pack("golemstone", "Каменный голем", 0xFFB7AD93, Section.Fantasy)),
        posed(Pack("golemiron", "Железный голем", 0xFF707A7C, Section.Fantasy)),
        posed(Pack("golemclay", "Глиняный голем", 0xFFB77650, Section.Fantasy)),
        // Fantasy - rakshasas.
        posed(Pack("rakshasaamber", "Тигр-вельможа", 0xFFC48A45, Section.Fantasy)),
        posed(Pack("rakshasaivory", "Белый тигр", 0xFFDDD8C9, Section.Fantasy)),
        // Fantasy - sahuagin.
        posed(Pack("sahuagin", "Морской воин", 0xFF4D8B79, Section.Fantasy)),
        // Fantasy - kuo-toa.
        posed(Pack("kuotoa", "Рыболюд", 0xFF78977C, Section.Fantasy)),
        // Fantasy - gnolls.
        posed(Pack("gnoll", "Гнолл", 0xFFA37B50, Section.Fantasy)),
        // Fantasy - kobolds.
        posed(Pack("kobold", "Кобольд", 0xFFC37942, Section.Fantasy)),
        // Fantasy - trolls.
        posed(Pack("troll", "Тролль", 0xFF7D9465, Section.Fantasy)),
        // Fantasy - myconids.
        posed(Pack("myconid", "Грибной житель", 0xFFB48C55, Section.Fantasy)),
        // Fantasy - minions.
        posed(Pack("minionbrown", "Бурый прислужник", 0xFF96734E, Section.Fantasy)),
        posed(Pack("minionred", "Красный прислужник", 0xFFD45A39, Section.Fantasy)),
        posed(Pack("miniongreen", "Зелёный прислужник", 0xFF68994D, Section.Fantasy)),
        posed(Pack("minionblue", "Синий прислужник", 0xFF568EBB, Section.Fantasy)),
        posed(Pack("hamster", "Хомячок", 0xFFCF9B54, Section.Fantasy)),
        posed(Pack("herosword", "Меч героя", 0xFF9CAAB6, Section.Fantasy)),
        // Prototype pack with spritesheet animations.
        Pack(
            id = "hk47-demo",
            title = "HK-47 · пробный 2D-набор",
            color = 0xFFB8744B,
            section = Section.Robots,
            offered = false,
            poses = listOf(Mood.Neutral, Mood.Thinking, Mood.Speaking, Mood.Command, Mood.Approval, Mood.Irony),
            sprites = mapOf(
                // 16 frames on a 4x4 sheet of 256-px cells, 90 ms/frame = 1.44 s loop.
                Mood.Speaking to Sprite(asset("hk47-demo-speech-sheet"), 16, 90),
                // 16 frames, 4x4@256; 100 ms/frame.
                Mood.Command to Sprite(asset("hk47-demo-command-sheet"), 16, 100),
            ),
            floating = true,
        ),
        // Prototype pack with six still poses.
        Pack(
            id = "hk47-states",
            title = "HK-47 · пробные позы",
            color = 0xFFA64C3E,
            section = Section.Robots,
            offered = false,
            poses = stillPoses,
            floating = true,
            staticFallbacks = stillFallbacks,
            extraPoses = moodExtras,
        ),
    )

    /**
     * Packs with offered = false (medic and both HK-47 prototypes) are left out of the listing,
     * but pack(id) still finds them.
     */
    fun packsIn(section: Section): List<Pack> = packs.filter { it.section == section && it.offered }

    /**
     * The first pack with a matching id wins. A null id never matches, because every pack id is
     * non-null.
     */
    fun pack(id: String?): Pack? = packs.find { it.id == id }

    /** Asset path for an avatar image. */
    fun asset(name: String) = "avatars/$name.webp"

    /** Candidate paths for a mood (after its still fallback), ending with the neutral pose. */
    fun assetPaths(pack: String, mood: Mood = Mood.Neutral): List<String> {
        // An unknown pack has no fallbacks, so the mood is used as it stands. On a posed pack
        // Speaking becomes Happy and Command becomes Approval.
        val selected = pack(pack)?.staticFallbacks?.get(mood) ?: mood
        // distinct() drops the second Neutral when the selected mood is already Neutral. For
        // example, ("mint", Speaking) gives ["avatars/mint-happy.webp",
        // "avatars/mint-neutral.webp"], while ("mint", Neutral) gives only
        // ["avatars/mint-neutral.webp"].
        return listOf(selected, Mood.Neutral).distinct().map { asset("$pack-${it.id}") }
    }

    /** Packs marked as floating. */
    val floatingPacks: List<Pack> get() = packs.filter { it.floating }

    /** Floating packs that match any theme or belong to [original]. */
    fun floatingPacksFor(original: String?): List<Pack> =
        floatingPacks.filter { it.floatingBase == null || it.floatingBase == original }

    /** The selected floating pack, if it matches any theme or belongs to [original]. */
    fun floatingPack(selected: String?, original: String?): Pack? {
        // An unknown or null id returns null here.
        val pack = pack(selected) ?: return null
        // A non-floating pack is rejected even if its floatingBase would match.
        if (!pack.floating) return null
        // A null floatingBase (hk47-demo, hk47-states) fits every theme. Every posed pack fits
        // only the theme named by its own id.
        return pack.takeIf { it.floatingBase == null || it.floatingBase == original }
    }

    /** Candidate paths for an extra pose the pack has, followed by the mood candidates. */
    fun poseAssetPaths(pack: String, extra: String?, mood: Mood): List<String> {
        // The extra is kept only if the pack lists it in extraPoses. A null extra, an unlisted
        // extra or an unknown pack drops it, leaving only the mood candidates.
        val extraPath = extra?.takeIf { it in pack(pack)?.extraPoses.orEmpty() }?.let { asset("$pack-$it") }
        // The extra pose comes first, so callers try it before the mood still and the neutral
        // still.
        return listOfNotNull(extraPath) + assetPaths(pack, mood)
    }

    /** Candidate paths for one original small pose (missing pose -> neutral still). */
    fun extraAssetPaths(pack: String, extra: String): List<String> =
        listOfNotNull(extra.takeIf { it in pack(pack)?.extraPoses.orEmpty() }?.let { asset("$pack-$it") }) +
            assetPaths(pack)

    /** First letter or digit of the name, uppercased; "?" if there is none. */
    fun initial(name: String): String =
        name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"

    /**
     * The pack's colour; without a known pack, the name's hash picks a colour from
     * [LETTER_COLORS] so a given name always gets the same colour.
     */
    fun color(name: String, pack: String?): Long {
        // A known pack always uses its own colour, and the name is ignored.
        pack(pack)?.let { return it.color }
        // mod() keeps the index in 0..7 even when hashCode() is negative, which % would not. For
        // example, a hash of -3 gives -3 mod 8 = 5. Trimming and lowercasing first make "Anna "
        // and "anna" share a colour.
        return LETTER_COLORS[name.trim().lowercase().hashCode().mod(LETTER_COLORS.size)].color
    }

    /** Palette for names without a pack: the first eight packs. */
    private val LETTER_COLORS: List<Pack> get() = packs.take(8)
}
