/*
 * Sends requests to a paired machine over RPC to read the connector listing, page the catalog,
 * plan and run installs, probe tools, wire or unwire them and sign them in, and turns each JSON
 * reply into immutable data classes. Every public suspend function sends its request through call,
 * which turns transport failures and any reply lacking "ok": true into ConnectorsException. The
 * reply then goes to one of the internal parsers (store, installPlan, installOutcome, listing,
 * status). The parsers read leniently: absent strings become empty or a fallback, absent booleans
 * become false, and array entries missing their identifying field are dropped rather than failing
 * the whole reply. The object keeps no state between calls.
 */
package com.zenmerex.app.core.connectors

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import kotlinx.serialization.json.JsonElement

/**
 * Connectors on a paired machine: what is wired into which shell, how each
 * tool runs, the catalog store and installing from it — all asked of the
 * machine over RPC.
 */
object MachineConnectors {

    /** Could not ask the machine to do this now. Carries the reason in Russian;
     *  [oldNode] marks a machine whose ZenmeRex is too old for connectors. */
    class ConnectorsException(message: String, val oldNode: Boolean = false) : Exception(message)

    /**
     * Sends one RPC and returns the reply object only when its "ok" field is boolean true.
     * Otherwise it throws ConnectorsException, so callers can read fields without checking success
     * themselves. The timeout defaults to one minute; install, check and loginFinish pass longer
     * ones.
     */
    private suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: JsonElement = jsonOf(),
        timeoutMs: Long = 60_000,
    ): JsonElement {
        val res = try {
            client.machineRpc(machineId, method, params, timeoutMs)
        } catch (e: RpcException) {
            // This check runs before the reachability check, so an RPC the machine lacks is
            // reported as an outdated ZenmeRex with oldNode set, not as a lost connection.
            if (MachineRetry.lacks(e))
                throw ConnectorsException(
                    "На этом компьютере ZenmeRex старше — обновите его, чтобы видеть коннекторы",
                    oldNode = true,
                )
            // Any other RPC failure is reported as not old, with a shorter message when the
            // machine was simply unreachable and otherwise with the exception's own message
            // appended.
            throw ConnectorsException(
                if (MachineRetry.notReached(e)) "Компьютер сейчас не на связи"
                else "Нет связи с компьютером: ${e.message}"
            )
        }
        /**
         * A missing "ok" counts as failure just like false, so a reply must opt in to success
         * explicitly. The machine's "error" text is shown as is, with a generic message when it is
         * absent.
         */
        if (res["ok"]?.getBool() != true)
            throw ConnectorsException(res["error"]?.getStr() ?: "Не получилось")
        return res ?: jsonOf()
    }

    /**
     * A shell as listed by the machine; listing falls back to the id for a missing title and to an
     * empty file.
     */
    data class Shell(val id: String, val title: String, val available: Boolean, val file: String)

    /** Who publishes a catalog entry; [github] when it came via GitHub. */
    data class Publisher(val name: String, val github: Boolean)

    /** One row of the catalog. */
    data class StoreItem(
        val name: String,
        val title: String,
        val description: String,
        val publisher: Publisher,
        val icon: String?,
        val local: Boolean,
        val remote: Boolean,
        val openSource: Boolean,
        val category: String,
        val version: String,
        val installed: Boolean,
    )

    /**
     * A catalog category; count is 0 when the reply omits it.
     */
    data class StoreCategory(val id: String, val title: String, val count: Int)

    /** A page of the catalog as the machine serves it. */
    data class Store(
        val total: Int,
        val syncedAt: String?,
        val syncing: Boolean,
        val error: String?,
        val categories: List<StoreCategory>,
        val featured: List<StoreItem>,
        val groups: List<Pair<StoreCategory, List<StoreItem>>>,
        val matched: Int?,
        val items: List<StoreItem>,
    )

    /**
     * Accepts a null or missing object and yields an empty name with github false. Only the exact
     * "via" value "github" sets the flag.
     */
    private fun publisher(o: JsonElement?) = Publisher(
        name = o?.get("name")?.getStr() ?: "",
        github = o?.get("via")?.getStr() == "github",
    )

    /**
     * Returns null when the entry has no string "name", which lets mapNotNull callers skip it.
     * Title falls back to the name, category to "other", and each flag is true only if the reply
     * says true.
     */
    internal fun storeItem(o: JsonElement?): StoreItem? {
        val name = o?.get("name")?.getStr() ?: return null
        return StoreItem(
            name = name,
            title = o["title"]?.getStr() ?: name,
            description = o["description"]?.getStr() ?: "",
            publisher = publisher(o["publisher"]),
            icon = o["icon"]?.getStr(),
            local = o["local"]?.getBool() == true,
            remote = o["remote"]?.getBool() == true,
            openSource = o["openSource"]?.getBool() == true,
            category = o["category"]?.getStr() ?: "other",
            version = o["version"]?.getStr() ?: "",
            installed = o["installed"]?.getBool() == true,
        )
    }

    /**
     * Returns null without an id, so both the category list and any group without an id are
     * skipped; title falls back to the id.
     */
    private fun category(o: JsonElement?): StoreCategory? {
        val id = o?.get("id")?.getStr() ?: return null
        return StoreCategory(id, o["title"]?.getStr() ?: id, o["count"]?.getLong()?.toInt() ?: 0)
    }

    /**
     * Parses a catalog page. total is 0 when absent, but matched stays null when absent, so
     * callers can tell "no filter result reported" from zero matches.
     */
    internal fun store(r: JsonElement): Store = Store(
        total = r["total"]?.getLong()?.toInt() ?: 0,
        syncedAt = r["syncedAt"]?.getStr(),
        syncing = r["syncing"]?.getBool() == true,
        error = r["error"]?.getStr(),
        categories = r["categories"]?.getArr()?.mapNotNull { category(it) } ?: emptyList(),
        featured = r["featured"]?.getArr()?.mapNotNull { storeItem(it) } ?: emptyList(),
        groups = r["groups"]?.getArr()?.mapNotNull { g ->
            val cat = category(g) ?: return@mapNotNull null
            // Pairs the group's category with its items. A group with no "items" array keeps its
            // category with an empty list instead of being dropped.
            cat to (g["items"]?.getArr()?.mapNotNull { storeItem(it) } ?: emptyList())
        } ?: emptyList(),
        matched = r["matched"]?.getLong()?.toInt(),
        items = r["items"]?.getArr()?.mapNotNull { storeItem(it) } ?: emptyList(),
    )

    /** Page through the catalog. */
    suspend fun store(
        client: HappierClient,
        machineId: String,
        query: String? = null,
        category: String? = null,
        offset: Int = 0,
        limit: Int = 30,
    ): Store {
        // query and category are put into the parameters even when null; offset and limit page the
        // results, 30 at a time by default.
        val p = jsonOf("query" to query, "category" to category, "offset" to offset, "limit" to limit)
        return store(call(client, machineId, "zenmerex.connectors.store", p))
    }

    /** One value an install asks for; [header] when it is sent as a header. */
    data class InstallInput(
        val name: String,
        val header: Boolean,
        val required: Boolean,
        val secret: Boolean,
        val description: String?,
        val default: String?,
    )

    /**
     * One shell offered by an install plan. fits is the only flag that defaults to true:
     * installPlan sets it false only when the reply says false. For example, a shell with
     * available true, no "fits", installed false and no "taken" is choosable; giving it any
     * "taken" value makes it not choosable.
     */
    data class InstallShell(
        val id: String,
        val title: String,
        val available: Boolean,
        val file: String,
        val fits: Boolean,
        val why: String?,
        val installed: Boolean,
        val taken: String?,
    ) {
        /** Worth offering to pick. */
        val choosable: Boolean get() = available && fits && !installed && taken == null
    }

    /**
     * Parsed by installPlan(JsonElement); every required string field becomes empty when absent.
     * runtimeFound stays null when the reply says nothing about the runtime.
     */
    data class InstallPlan(
        val name: String,
        val title: String,
        val key: String,
        val launch: String,
        val pinned: String?,
        val local: Boolean,
        val runtime: String?,
        val runtimeFound: Boolean?,
        val inputs: List<InstallInput>,
        val shells: List<InstallShell>,
    )

    /**
     * Result of installing into one shell; already is true only when the reply says so.
     */
    data class ShellOutcome(val shell: String, val ok: Boolean, val already: Boolean, val error: String?)

    /**
     * status is null whenever the reply's status state is missing or not one of the three known
     * words.
     */
    data class InstallOutcome(
        val key: String,
        val results: List<ShellOutcome>,
        val status: Status?,
        val log: List<String>,
    )

    /**
     * Reads name, description, version, links, icon and dates from the nested "server" object.
     * Title, publisher, category, asks, shells and the installed fields come from the top level of
     * the reply. The requested name fills in for both a missing name and a missing title.
     */
    suspend fun storeServer(client: HappierClient, machineId: String, name: String): StoreServer {
        val r = call(client, machineId, "zenmerex.connectors.store.server", jsonOf("name" to name))
        val server = r["server"]
        /**
         * local and remote are derived rather than read: each is true only when the nested
         * "packages" or "remotes" array exists and is non-empty. An ask without a "kind" is
         * dropped, while one without "names" keeps an empty list.
         */
        return StoreServer(
            name = server?.get("name")?.getStr() ?: name,
            title = r["title"]?.getStr() ?: name,
            description = server?.get("description")?.getStr() ?: "",
            version = server?.get("version")?.getStr() ?: "",
            website = server?.get("website")?.getStr(),
            repository = server?.get("repository")?.getStr(),
            icon = server?.get("icon")?.getStr(),
            publisher = publisher(r["publisher"]),
            category = r["category"]?.getStr() ?: "other",
            local = server?.get("packages")?.getArr()?.isNotEmpty() == true,
            remote = server?.get("remotes")?.getArr()?.isNotEmpty() == true,
            asks = r["asks"]?.getArr()?.mapNotNull { a ->
                StoreAsk(a["kind"]?.getStr() ?: return@mapNotNull null,
                    a["names"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList())
            } ?: emptyList(),
            shells = r["shells"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
            installedIn = r["installedIn"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
            installedKey = r["installedKey"]?.getStr(),
            updatedAt = server?.get("updatedAt")?.getStr(),
        )
    }

    /**
     * One kind of value a catalog entry asks for, with the names under it; the kinds are passed
     * through as the machine sends them.
     */
    data class StoreAsk(val kind: String, val names: List<String>)

    /** Details of one catalog entry: what it asks for and where it is installed. */
    data class StoreServer(
        val name: String,
        val title: String,
        val description: String,
        val version: String,
        val website: String?,
        val repository: String?,
        val icon: String?,
        val publisher: Publisher,
        val category: String,
        val local: Boolean,
        val remote: Boolean,
        val asks: List<StoreAsk>,
        val shells: List<String>,
        val installedIn: List<String>,
        val installedKey: String?,
        val updatedAt: String?,
    )

    /** What installing the entry would need. */
    suspend fun installPlan(client: HappierClient, machineId: String, name: String): InstallPlan {
        /**
         * Parsing lives in the internal overload so it can run on a reply without an RPC.
         */
        val r = call(client, machineId, "zenmerex.connectors.install.plan", jsonOf("name" to name))
        return installPlan(r)
    }

    /** Install the entry into these shells. `values` holds what the user typed. */
    suspend fun install(client: HappierClient, machineId: String, name: String, shells: List<String>,
                        values: Map<String, String>): InstallOutcome {
        val p = jsonOf("name" to name, "shells" to shells, "values" to values)
        // Installing gets three minutes, the longest timeout here. A reply with ok true still
        // carries per-shell results, so some shells can fail while the call succeeds.
        val r = call(client, machineId, "zenmerex.connectors.install", p, timeoutMs = 180_000)
        return installOutcome(r)
    }

    /** What the machine has wired, and how well each tool runs. */
    data class Listing(
        val shells: List<Shell>,
        val servers: List<Server>,
        val warnings: List<String>,
    )

    /**
     * Each shells pair holds a shell id and that shell's enabled flag. The flag is null when the
     * reply omits it, and entries without an id are dropped.
     */
    data class Server(
        val key: String,
        val name: String,
        val transport: String,          // defaults to "stdio"
        val command: String?,
        val args: List<String>,
        val url: String?,
        val envKeys: List<String>,
        val shells: List<Pair<String, Boolean?>>,   // shell id → enabled
        val version: String?,
        val status: Status?,
    ) {
        /**
         * True when the tool is wired into the shell at all, whatever its enabled flag.
         */
        fun inShell(id: String) = shells.any { it.first == id }
        /** Not switched off in at least one shell. */
        val enabled get() = shells.any { it.second != false }
        /**
         * A url wins outright. Otherwise the command and args are joined with spaces: command
         * "npx" with args ["-y", "pkg"] gives "npx -y pkg", and no command and no args gives "".
         */
        val launch get() = url ?: (listOfNotNull(command) + args).joinToString(" ")
    }

    /**
     * tools is null when the count was not reported, while toolNames is then an empty list. at is
     * 0 when the reply has no "at".
     */
    data class Status(
        val state: State,
        val tools: Int?,
        val toolNames: List<String>,
        val why: String?,
        val at: Long,
    ) {
        /**
         * status() maps these from the lowercase strings "works", "login" and "error" only.
         */
        enum class State { Works, Login, Error }
    }

    /**
     * Parses the reply whether it came from installPlan or from a test. Inputs without a name and
     * shells without an id are skipped, and header is true only when "kind" is exactly "header".
     */
    internal fun installPlan(r: JsonElement): InstallPlan = InstallPlan(
        name = r["name"]?.getStr() ?: "",
        title = r["title"]?.getStr() ?: "",
        key = r["key"]?.getStr() ?: "",
        launch = r["launch"]?.getStr() ?: "",
        pinned = r["pinned"]?.getStr(),
        local = r["local"]?.getBool() == true,
        runtime = r["runtime"]?.getStr(),
        runtimeFound = r["runtimeFound"]?.getBool(),
        inputs = r["inputs"]?.getArr()?.mapNotNull { i ->
            InstallInput(
                name = i["name"]?.getStr() ?: return@mapNotNull null,
                header = i["kind"]?.getStr() == "header",
                required = i["required"]?.getBool() == true,
                secret = i["secret"]?.getBool() == true,
                description = i["description"]?.getStr(),
                default = i["default"]?.getStr(),
            )
        } ?: emptyList(),
        shells = r["shells"]?.getArr()?.mapNotNull { s ->
            InstallShell(
                id = s["id"]?.getStr() ?: return@mapNotNull null,
                title = s["title"]?.getStr() ?: s["id"]?.getStr() ?: "",
                available = s["available"]?.getBool() == true,
                file = s["file"]?.getStr() ?: "",
                fits = s["fits"]?.getBool() != false,
                why = s["why"]?.getStr(),
                installed = s["installed"]?.getBool() == true,
                taken = s["taken"]?.getStr(),
            )
        } ?: emptyList(),
    )

    /**
     * Turns the install reply into per-shell outcomes plus an optional fresh status and the
     * machine's log lines; results without a shell id are dropped.
     */
    internal fun installOutcome(r: JsonElement): InstallOutcome = InstallOutcome(
        key = r["key"]?.getStr() ?: "",
        results = r["results"]?.getArr()?.mapNotNull { o ->
            ShellOutcome(
                shell = o["shell"]?.getStr() ?: return@mapNotNull null,
                ok = o["ok"]?.getBool() == true,
                already = o["already"]?.getBool() == true,
                error = o["error"]?.getStr(),
            )
        } ?: emptyList(),
        status = status(r["status"]),
        log = r["log"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
    )

    /**
     * Returns null for a null object, a missing state or any unknown state word, so callers can
     * treat "no usable status" in one way. For example, {"state": "pending"} gives null.
     */
    internal fun status(o: JsonElement?): Status? {
        val state = when (o?.get("state")?.getStr()) {
            "works" -> Status.State.Works
            "login" -> Status.State.Login
            "error" -> Status.State.Error
            else -> return null
        }
        // When the state is known, the other fields are read leniently.
        return Status(
            state = state,
            tools = o["tools"]?.getLong()?.toInt(),
            toolNames = o["toolNames"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
            why = o["why"]?.getStr(),
            at = o["at"]?.getLong() ?: 0,
        )
    }

    /**
     * Parses the list reply. A server's name falls back to its key, and its transport to "stdio"
     * when absent.
     */
    internal fun listing(r: JsonElement): Listing = Listing(
        shells = r["shells"]?.getArr()?.mapNotNull { s ->
            Shell(
                id = s["id"]?.getStr() ?: return@mapNotNull null,
                title = s["title"]?.getStr() ?: s["id"]?.getStr() ?: "",
                available = s["available"]?.getBool() == true,
                file = s["file"]?.getStr() ?: "",
            )
        } ?: emptyList(),
        servers = r["servers"]?.getArr()?.mapNotNull { o ->
            Server(
                key = o["key"]?.getStr() ?: return@mapNotNull null,
                name = o["name"]?.getStr() ?: o["key"]?.getStr() ?: "",
                transport = o["transport"]?.getStr() ?: "stdio",
                command = o["command"]?.getStr(),
                args = o["args"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
                url = o["url"]?.getStr(),
                envKeys = o["envKeys"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
                shells = o["shells"]?.getArr()?.mapNotNull { s ->
                    s["id"]?.getStr()?.let { it to s["enabled"]?.getBool() }
                } ?: emptyList(),
                version = o["version"]?.getStr(),
                status = status(o["status"]),
            )
        } ?: emptyList(),
        warnings = r["warnings"]?.getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
    )

    /**
     * Uses the default one-minute timeout and sends no parameters beyond the empty default.
     */
    suspend fun list(client: HappierClient, machineId: String): Listing =
        listing(call(client, machineId, "zenmerex.connectors.list"))

    /** Probe one tool; the machine gets two minutes to answer. */
    @Throws(ConnectorsException::class)
    suspend fun check(client: HappierClient, machineId: String, key: String): Status {
        val r = call(client, machineId, "zenmerex.connectors.check",
            jsonOf("key" to key), timeoutMs = 120_000)
        // A reply with ok true but no recognisable status still counts as failure here, because
        // the caller must get a Status back.
        return status(r["status"])
            ?: throw ConnectorsException("Компьютер не сказал, как прошла проверка")
    }

    /** Wire a tool into a shell. */
    suspend fun add(client: HappierClient, machineId: String, key: String, shell: String) {
        // The reply's content is not read; reaching here without an exception is the only success
        // signal.
        call(client, machineId, "zenmerex.connectors.add",
            jsonOf("key" to key, "shell" to shell))
    }

    /**
     * Unlike add, the shell may be null, and it is placed into the parameters as given.
     */
    suspend fun remove(client: HappierClient, machineId: String, key: String, shell: String?) {
        call(client, machineId, "zenmerex.connectors.remove",
            jsonOf("key" to key, "shell" to shell))
    }

    /** The address of the tool's sign-in page, as the machine gives it. */
    suspend fun loginStart(client: HappierClient, machineId: String, key: String): String {
        // Only the "url" field is read; a successful reply without it throws instead of returning
        // an empty address.
        val r = call(client, machineId, "zenmerex.connectors.login.start", jsonOf("key" to key))
        return r["url"]?.getStr()
            ?: throw ConnectorsException("Компьютер не дал адрес входа")
    }

    /** Finish signing the tool in with [address]. */
    suspend fun loginFinish(client: HappierClient, machineId: String, key: String, address: String): Status {
        // Gets two minutes, as check does. The address the user brings back is sent to the
        // machine, and the resulting Status is required in the same way as in check.
        val r = call(client, machineId, "zenmerex.connectors.login.finish",
            jsonOf("key" to key, "address" to address), timeoutMs = 120_000)
        return status(r["status"])
            ?: throw ConnectorsException("Компьютер не сказал, как прошёл вход")
    }
}
