package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NodeNeural
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.round

/**
 * Карточки лимитов для блока «Лимиты» на экране агентов.
 *
 * Чистая логика: на входе готовые снимки, ничего не доходит до сети.
 */
object LimitCards {

    fun build(
        agentId: String,
        machines: Collection<MachineInfo>,
        direct: (machineId: String) -> ProviderUsage?,
        accounts: List<ConnectedAccount>,
        accountUsage: Map<String, ProviderUsage>,
    ): List<Card> {
        // 1) Снимки живых (не отозванных) машин — по прямой связи.
        val live = machines.filter { !it.revoked }
        val onMachine = live
            .mapNotNull { m -> direct(m.id)?.let { m.id to it } }

        // 2) Снимки одной подписки — одна карточка; показываем самый свежий.
        val cards = mutableListOf<Card>()
        // Sorted newest first, so the first entry of each group is its freshest one, and later
        // snapshots are compared against it.
        onMachine.sortedByDescending { it.second.fetchedAt }
            .fold(mutableListOf<MutableList<Pair<String, ProviderUsage>>>()) { groups, pair ->
                val g = groups.firstOrNull { sameSubscription(it.first().second, pair.second) }
                if (g != null) g.add(pair) else groups.add(mutableListOf(pair))
                groups
            }
            .forEach { g ->
                val fresh = g.maxBy { it.second.fetchedAt }
                // Each group gives one card. The card lists every machine in the group but shows
                // only the freshest plan and usage.
                cards += Card(
                    agentId = agentId,
                    kind = Kind.ComputerLogin,
                    title = providerTitle(agentId),
                    plan = fresh.second.plan,
                    usage = fresh.second,
                    machines = g.map { it.first },
                )
            }

        // 3) Машины без снимка: если карточек нет и своих подключений тоже —
        //    показываем пустую карточку входа.
        val unreported = live.map { m -> m.id }
            .filter { id -> onMachine.none { it.first == id } }
        // The empty sign-in card appears only if no machine reported, at least one live machine is
        // silent, and the account list is empty. Sandbox logins count here, because they are
        // filtered out only below.
        if (cards.isEmpty() && unreported.isNotEmpty() && accounts.isEmpty()) {
            cards += Card(
                agentId = agentId, kind = Kind.ComputerLogin,
                title = providerTitle(agentId),
                plan = null, usage = null, machines = emptyList(),
            )
        }

        // 4) Свои подключения/ключи, кроме входов песочницы. Одинаковые
        //    названия различаем хвостом profileId.
        val seen = accounts.groupingBy { it.title }.eachCount()
        accounts.filterNot { ConnectedAccounts.isSandboxLogin(it.profileId) }.forEach { a ->
            val title = if ((seen[a.title] ?: 0) > 1) "${a.title} · ${a.profileId.takeLast(4)}" else a.title
            // Only a service that is not a subscription and can be added is treated as a key. All
            // others are accounts.
            val kind = if (!a.service.subscription && a.service.addable) Kind.Key else Kind.Account
            // Own connections are tied to every live machine, whether it reported or not.
            cards += Card(agentId, kind, title, plan = accountUsage[a.key]?.plan, usage = accountUsage[a.key], machines = live.map { it.id }, account = a)
        }
        return cards
    }

    /**
     * Снимок своей машины (`source == "machine"`). Если его нет — единственный
     * снимок учётки, которую не добавили сами; иначе ничего.
     */
    fun ownReading(onMachine: List<ProviderUsage>, added: Set<String>): ProviderUsage? {
        val verified = onMachine.firstOrNull { it.source == "machine" }
        if (verified != null) return verified
        // singleOrNull gives null when two or more foreign accounts reported, so an ambiguous
        // reading is never picked.
        return onMachine.filter { it.accountSubjectId != null && it.accountSubjectId !in added }.singleOrNull()
    }

    /**
     * Не отозванные машины, которых нет ни в одной карточке входа на машине.
     */
    fun unread(cards: List<Card>, machines: Collection<MachineInfo>): List<MachineInfo> {
        val reported = cards.filter { it.kind == Kind.ComputerLogin }
            .flatMap { it.machines }.toSet()
        // Revoked machines are never returned, even when no card mentions them.
        return machines.filter { !it.revoked && it.id !in reported }
    }

    /** Тот же ли это счёт. Поставщик назвал аккаунт — спорить не о чем. */
    fun sameSubscription(a: ProviderUsage, b: ProviderUsage): Boolean {
        if (a.providerId != b.providerId || a.plan != b.plan) return false
        // When only one side names its account, the meter comparison below decides.
        if (a.accountSubjectId != null && b.accountSubjectId != null) {
            return a.accountSubjectId == b.accountSubjectId
        }
        // Без accountSubjectId принимаем, только если:
        //   • наборы ID метров совпали и не пусты,
        //   • все процентные значения ближе ±3%,
        //   • все reset_at ближе ±600 сек.
        val am = a.meters.associateBy { it.id }
        val bm = b.meters.associateBy { it.id }
        // Equal key sets mean getValue below cannot throw. With no meters at all there is nothing
        // to compare, so the snapshots stay apart.
        if (am.keys != bm.keys || am.isEmpty()) return false
        var anchored = 0
        for ((id, m) in am) {
            val other = bm.getValue(id)
            val pa = m.usedPct
            val pb = other.usedPct
            // The 3.0 limit is in percentage points: 41.0 and 43.5 match, but 41.0 and 44.5 do
            // not. A meter whose percentage is missing on either side is not compared.
            if (pa != null && pb != null && abs(pa - pb) > 3.0) return false
            val ra = m.resetAt
            val rb = other.resetAt
            if (ra != null && rb != null) {
                // resetAt is in milliseconds, so 600_000 is the 600-second tolerance. Every meter
                // pair with both reset times present counts as one anchor.
                if (abs(ra - rb) > 600_000L) return false
                anchored++
            }
        }
        // Без единой пары reset_at совпадение считаем случайным.
        return anchored > 0
    }

    /**
     * A reset time equal to now already counts as reset.
     */
    private fun isReset(now: Long, m: QuotaMeter) = m.resetAt != null && m.resetAt <= now

    /** Окно лимита в том виде, в каком его показываем. */
    data class Window(
        val title: String,
        val usedPct: Double?,
        val resetAt: Long?,
        /** true — время вышло; usedPct от старого окна не показываем. */
        val reset: Boolean,
        /** id метра — нужен, чтобы сослаться из другого окна. */
        val id: String = "",
        /** Доли метров, вложенных в это окно. */
        val lanes: List<Lane> = emptyList(),
        /** Строка «Остальные модели — X %» под полосками. */
        val others: Double? = null,
        /** id окна, в которое это вложено, если такое окно есть среди метров. */
        val laneOf: String? = null,
    )

    /** Доля окна. [lanePct] — процент собственной полосы. */
    data class Lane(
        val name: String,
        val lanePct: Double?,
        val sharePct: Double?,
        val allowancePct: Double?,
    )

    /**
     * Окна снимка на момент [now]. Окно, чей reset_at уже прошёл, показываем
     * как сброшенное: без процента и без полос.
     */
    fun windows(u: ProviderUsage, now: Long = System.currentTimeMillis()): List<Window> {
        /**
         * laneOf may only point to ids in this set. A live window's remainder is its percent minus
         * all lane shares, floored at zero: 70 with shares 30 and 25 gives 15, and 50 with shares
         * 40 and 20 gives 0.
         */
        val real = u.meters.map { it.id }.toSet()
        return u.meters.map { m ->
            val reset = isReset(now, m)
            // Вложенные метры — полосы этого окна; у сброшенного окна их нет.
            val lanes = if (reset) emptyList() else u.meters
                .filter { it.share?.of == m.id && it.id != m.id }
                .map { sh ->
                    Lane(
                        // Имя полосы — модель, иначе название метра.
                        name = sh.model ?: sh.title,
                        lanePct = sh.usedPct?.takeUnless { isReset(now, sh) },
                        sharePct = sh.share?.usedPct,
                        allowancePct = sh.share?.allowancePct,
                    )
                }
            // Остаток — только когда окно живо, у него есть процент и у всех
            // полос есть доля; меньше нуля не бывает.
            val others = if (reset || lanes.isEmpty() || lanes.any { it.sharePct == null }) null
                         else m.usedPct?.let { (it - lanes.sumOf { l -> l.sharePct!! }).coerceAtLeast(0.0) }
            // Указатель на родителя — только если такой метр есть и это не сам метр.
            Window(
                m.title, usedPct = if (reset) null else m.usedPct, resetAt = m.resetAt, reset = reset, id = m.id,
                lanes = lanes, others = others,
                laneOf = m.share?.of?.takeIf { it in real && it != m.id },
            )
        }
    }

    /** К чему пристёгнута полоса, по-людски. */
    fun ofWindow(title: String): String =
        if (title.startsWith("Неделя")) "недели" else "окна «$title»"

    fun shareText(sharePct: Double?, allowancePct: Double?, ofTitle: String): String? {
        if (sharePct == null) return null
        // toInt truncates, so 42.9 is shown as 42.
        val frac = sharePct.toInt()
        val of = ofWindow(ofTitle)
        // With an allowance of 50 the text reads, for example, "42 % недели из 50".
        val ofPart = if (allowancePct == null) "" else " из ${allowancePct.toInt()}"
        return "$frac % $of$ofPart"
    }

    /** Имя полосы, процент её своей полосы и/или её доля в родителе — через « · ». */
    fun laneText(lane: Lane, of: Window): String {
        // Absent parts are dropped. With neither part present, the text is just the lane name.
        val detail = listOf(
            lane.lanePct?.let { "${it.toInt()} % своей полосы" },
            shareText(lane.sharePct, lane.allowancePct, of.title),
        ).filterNotNull()
        return buildString {
            append(lane.name)
            if (detail.isNotEmpty()) append(" — ").append(detail.joinToString(" · "))
        }
    }

    /** Остаток окна вне полосок. */
    fun othersText(pct: Double, of: Window) = "Остальные модели — ${pct.toInt()} % ${ofWindow(of.title)}"

    fun old(u: ProviderUsage, now: Long = System.currentTimeMillis()) = u.outdated(now)

    fun providerTitle(agentId: String) = NeuralCatalog.agentTitle(agentId)

    data class Card(
        val agentId: String,
        val kind: Kind,
        val title: String,
        val plan: String?,
        val usage: ProviderUsage?,
        val machines: List<String>,    // машины, к которым относится карточка
        val account: ConnectedAccount? = null, // своё подключение, если карточка о нём
    )
    enum class Kind {
        /** Вход на конкретной машине. */
        ComputerLogin,
        /** Подключённый аккаунт. */
        Account,
        /** Ключ: не подписка, его можно добавить. */
        Key,
    }

    /** Название карточки: у входа на машине — план с заглавной буквы. */
    fun name(card: Card): String =
        if (card.kind == Kind.ComputerLogin)
            /**
             * A machine-login card with plan "pro" is named "Pro". Without a plan it falls back to
             * the title.
             */
            card.plan?.replaceFirstChar { it.uppercase() } ?: card.title
        else card.title

    /** Показания расхода услуги, пришедшие с сервера. */
    data class ServiceReading(
        val currency: String,
        val remaining: Double?,
        val used: Double?,
        /** Предел, если сервис его сообщил. */
        val limit: Double?,
    )

    /** Карточка подключённой услуги. */
    data class ServiceCard(
        val key: String,
        val name: String,
        val local: Boolean,
        val machines: List<String>,
        val url: String?,
        /** Машины, на которых есть ключ и читается расход. */
        val readers: List<String> = emptyList(),
    )

    /**
     * Плитки услуг по машинам: только поставщики с ключом или адресом,
     * по алфавиту.
     */
    fun serviceCards(nodes: Map<String, NodeNeural>): List<ServiceCard> {
        val machines = LinkedHashMap<String, MutableList<String>>()
        val carrier = HashMap<String, NodeNeural.NodeProvider>()
        val readers = HashMap<String, MutableList<String>>()
        for ((id, node) in nodes) {
            for (p in node.providers) {
                // Providers with neither a key nor an address get no tile.
                if (!p.hasKey && !p.hasAddress) continue
                machines.getOrPut(p.key) { mutableListOf() }.add(id)
                // A machine counts as a reader only when it has a key and reports usage.
                if (p.usage && p.hasKey) readers.getOrPut(p.key) { mutableListOf() }.add(id)
                // The first provider seen for a key supplies the tile's name, kind and fallback
                // link.
                carrier.getOrPut(p.key) { p }
            }
        }
        /**
         * distinct keeps a host listed once, even when a node carries the same key more than once.
         */
        return machines.map { (key, hosts) ->
            val p = carrier.getValue(key)
            ServiceCard(
                key, p.name, p.kind == "local", hosts.distinct(),
                // Ссылка из каталога, иначе — с машины.
                NeuralCatalog.provider(key)?.websiteUrl ?: p.keyUrl,
                readers[key].orEmpty().distinct(),
            )
        }.sortedBy { it.name.lowercase() }
    }

    /**
     * A null or non-array input gives an empty list. Entries without a string currency are
     * dropped.
     */
    fun readings(json: JsonElement?): List<ServiceReading> =
        (json as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val cur = (o["currency"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: return@mapNotNull null
            // Число — только не строковое значение.
            fun a(k: String) = (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
            // Numbers sent as JSON strings, such as "5.0", are read as absent.
            ServiceReading(cur, remaining = a("remaining"), used = a("used"), limit = a("limit"))
        }

    /** Что сервис рассказал о деньгах, по-русски; показания — через «; ». */
    fun usageWords(readings: List<ServiceReading>): String? {
        val words = readings.mapNotNull { r ->
            fun money(v: Double) = "${formatAmount(v)} ${if (r.currency == "USD") "$" else r.currency}"
            val left = r.remaining?.let { " · осталось ${money(it)}" } ?: ""
            // Used with a limit wins, then used alone. Remaining alone is shown only when used is
            // absent.
            when {
                r.used != null && r.limit != null -> "Потрачено ${money(r.used)} из ${money(r.limit)}$left"
                r.used != null -> "Потрачено ${money(r.used)}$left"
                r.remaining != null -> "Осталось ${money(r.remaining)}"
                else -> null
            }
        }
        // Gives null rather than an empty string when no reading produced text.
        return words.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    /** Сумма с двумя знаками после запятой. */
    internal fun formatAmount(v: Double): String {
        // Rounded to whole cents first: 3.14159 gives 314, printed as "3,14", and 7.5 gives
        // "7,50".
        val cents = round(v * 100.0).toLong()
        // padStart keeps single-digit cents two wide: 2.05 gives "2,05".
        return "${if (cents < 0) "-" else ""}${abs(cents) / 100},${(abs(cents) % 100).toString().padStart(2, '0')}"
    }
}
