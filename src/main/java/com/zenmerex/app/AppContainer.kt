package com.zenmerex.app

import android.content.Context
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.CredentialStore
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SavedAccount
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.media.MediaCleanup
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.NetworkMonitor
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.outbox.accountOutbox
import com.zenmerex.app.core.outbox.adoptOutbox
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.sync.ClientOptions
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.media.installChatMusicSources
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.people.peopleKeep
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * App-wide dependencies: the saved server list, and the active account's
 * client, outbox and notifier, rebuilt whenever the active account changes.
 */
class AppContainer(val context: Context) {
    val credentials = CredentialStore(context)
    val prefs = AppPrefs(context)

    init {
        // Remote photos cache under the app's cache dir.
        RemotePhotos.dir = File(context.cacheDir, "photos")
        // The shared player gets its engine factory, its files and the saved speeds.
        com.zenmerex.app.core.player.NowPlaying.install(
            engine = { com.zenmerex.app.core.player.AndroidPlayerEngine(context) },
            files = com.zenmerex.app.core.player.PlayFiles(File(context.cacheDir, "player")),
            speeds = prefs.playerSpeeds,
        )
        // Sweep account caches retired by an earlier logout.
        com.zenmerex.app.core.media.MediaCleanup.reapRetired(File(context.filesDir, "cache-v1"))
        // Runs before the restored account is activated below, so only caches retired by an
        // earlier logout are swept.
        com.zenmerex.app.core.media.MediaCleanup.reapRetired(File(context.cacheDir, "media"))
    }

    private val _client = MutableStateFlow<HappierClient?>(null)
    val client: StateFlow<HappierClient?> = _client
    private val _outbox = MutableStateFlow<OutboxSender?>(null)
    val outbox: StateFlow<OutboxSender?> = _outbox
    private var connectionWatch: Job? = null
    private var notifier: AgentNotifier? = null
    // App-scoped: shared by the playback service, the phone updater and the outbox.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Kotlin initialises in textual order, so this block must stay below appScope or it would pass
     * a null scope.
     */
    init {
        // The playback service follows the shared player for the app's lifetime.
        com.zenmerex.app.core.player.PlaybackService
            .follow(context, appScope)
    }

    val phoneUpdater: com.zenmerex.app.core.update.PhoneUpdater by lazy { com.zenmerex.app.core.update.PhoneUpdater(context, appScope) }

    // Phone-level connectivity changes redial the live socket at once.
    private val network =
        NetworkMonitor(context) { wifi ->
            _client.value?.socket?.reconnectNow(wifi)
            // And let the outbox react to the change.
            _outbox.value?.onConnectivity()
        }

    // Remote files always go through whichever client is active.
    val remoteFiles = RemoteFiles(context) { _client.value }

    val servers: Servers

    /** True while an "add another server" request is pending. */
    private val _addingServer = MutableStateFlow(false)
    val addingServer: StateFlow<Boolean> = _addingServer
    private var accounts: List<SavedAccount> = emptyList()
    private val _servers = MutableStateFlow<List<ServerEntry>>(emptyList())
    private val _activeId = MutableStateFlow<String?>(null)

    init {
        // Must be assigned before any activate() call, which writes servers.activeId.
        servers =
            object : Servers {
                override val list: MutableStateFlow<List<ServerEntry>> = _servers
                override val activeId: MutableStateFlow<String?> = _activeId

                override fun switchTo(id: String) {
                    // An unknown id is ignored, and picking the already-active account does not
                    // redial it.
                    val account = accounts.firstOrNull { it.id == id } ?: return
                    if (account.id != _activeId.value) {
                        activate(account.credentials, account.id)
                        persist()
                    }
                }

                /** A nickname is this device's label, not the server's; a blank
                 *  name keeps the current one. */
                override fun rename(id: String, name: String) {
                    accounts =
                        accounts.map {
                            // Trims the new name; a blank one keeps the existing name.
                            if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }) else it
                        }
                    persist()
                }

                override fun addServer() {
                    _addingServer.value = true
                }
            }
        // Monitoring starts before the saved account is dialed, so the first client sees
        // connectivity changes.
        network.start()
        // Restore every saved account into the switcher list, then dial the
        // last-used one (or the first one).
        val (restored, lastId) = credentials.loadAccounts()
        accounts = restored
        servers.list.value = restored.map(Accounts::entry)
        // With no saved accounts nothing is activated and the client stays null; this start-up
        // path does not persist.
        restored.firstOrNull { it.id == lastId }?.let { activate(it.credentials, it.id) }
            ?: restored.firstOrNull()?.let { activate(it.credentials, it.id) }
    }

    /** A completed sign-in is added to (or updated in) the account list,
     *  becomes the active account, and is dialed. */
    fun login(c: Credentials) {
        val (next, account) = Accounts.upsert(accounts, c)
        accounts = next
        _addingServer.value = false
        activate(c, account.id)
        persist()
    }

    /** Logs out of the active account and drops it from the list. */
    fun logout() {
        // Looked up before activeId is cleared below, since that id is needed to pick the caches
        // to retire.
        val active = accounts.firstOrNull { it.id == servers.activeId.value }
        connectionWatch?.cancel()
        com.zenmerex.app.core.player.NowPlaying
            .forget()
        com.zenmerex.app.ui.video.VideoHost
            .closeMini()
        // Unlike a switch, logout also clears the outbox's queue, so pending sends are dropped.
        _outbox.value?.let {
            it.stop()
            it.clear()
        }
        _outbox.value = null
        notifier?.stop()
        notifier = null
        com.zenmerex.app.notify.AgentLinkService
            .stop(context)
        _client.value?.let { PeopleOutbox.release(it, true) }
        _client.value?.stop(false)
        // Account caches are retired here and reaped on the next start.
        if (active != null) {
            // These paths match the ones activate() opens, for example cache-v1/<key> and
            // media/<key>.
            MediaCleanup.retire(File(context.filesDir, "cache-v1/${active.credentials.cacheKey()}"))
            MediaCleanup.retire(File(context.cacheDir, "media/${active.credentials.cacheKey()}"))
        }
        _client.value = null
        accounts = accounts.filter { it.id != active?.id }
        val next = accounts.firstOrNull()
        // Cleared first; if no account is left it stays null, and syncBackgroundService then stops
        // the link service because the client is null.
        servers.activeId.value = null
        if (next != null) activate(next.credentials, next.id) else syncBackgroundService()
        persist()
    }

    /** Abandon the add-another-server pane without logging into anything. */
    fun cancelAddServer() {
        _addingServer.value = false
    }

    /**
     * Switches the runtime (client, outbox, notifier) to `c`'s server as the
     * active account.
     */
    private fun activate(c: Credentials, accountId: String) {
        // Stop the outgoing account's playback and give this account its own
        // player files.
        com.zenmerex.app.core.player.NowPlaying.forget()
        com.zenmerex.app.core.player.NowPlaying
            .accountFiles(
                com.zenmerex.app.core.player
                    .PlayFiles(
                        File(
                            context.cacheDir,
                            "player-accounts/$accountId",
                        ),
                    ),
            )
        // Set before the outgoing client is torn down, so observers see the new id first.
        servers.activeId.value = accountId
        connectionWatch?.cancel()
        _outbox.value?.stop()
        notifier?.stop()
        // Release the outgoing account's saved-people queue.
        _client.value?.let { PeopleOutbox.release(it) }
        _client.value?.stop(false)
        // Use this server's saved tunnel route, if there is one.
        com.zenmerex.app.core.net.Tunnels
            .use(listOfNotNull(prefs.tunnelRoute(com.zenmerex.app.core.net.hostOf(c.serverUrl))))
        // Both caches are namespaced by the credentials' cache key.
        val key = c.cacheKey()
        val newClient = HappierClient(c, File(context.filesDir, "cache-v1/$key"), File(context.cacheDir, "media/$key"))
        // Open the account's saved-people queue before the client is published.
        PeopleOutbox.open(
            newClient,
            peopleKeep(prefs, accountId, File(context.filesDir, "people-outbox")),
        )
        _client.value = newClient
        installChatMusicSources(newClient)
        // These lambdas read prefs on each call, so setting changes reach the client without
        // rebuilding it.
        newClient.options = { ClientOptions(prefs.resumePolicy, prefs.uploadLocation, prefs.uploadDir) }
        // The client reads the legacy inbox feed from prefs on demand.
        newClient.legacyInbox = { prefs.inboxFeedJson }
        // Started only after options and legacyInbox are set.
        newClient.start()
        // Runs before startOutbox() builds this account's sender.
        prefs.adoptOutbox(accountId, key)
        startOutbox(newClient, accountId)
        // A fresh notifier per client; it does nothing until started.
        val newNotifier = AgentNotifier(context, prefs, newClient)
        newNotifier.start()
        notifier = newNotifier
        // Runs after the new client is published, so the link service is started when
        // backgroundLink is on.
        syncBackgroundService()
    }

    /** Builds the active account's outbox; it is recreated on every login or
     *  switch. */
    private fun startOutbox(
        newClient: HappierClient,
        accountId: String,
    ) {
        // Cancels the watcher of the previous client so it cannot nudge a stopped sender.
        connectionWatch?.cancel()
        _outbox.value?.stop()
        val sender =
            accountOutbox(appScope, newClient, prefs, accountId)
        _outbox.value = sender
        sender.start()
        // Nudge the outbox whenever the socket reports connected.
        connectionWatch =
            appScope.launch {
                // Collects until connectionWatch is cancelled; each Connected emission nudges the
                // sender.
                newClient.connection.collect { if (it == ConnState.Connected) sender.onConnectivity() }
            }
    }

    /** Starts the background link service while signed in with the
     *  background-connection setting on; otherwise stops it. */
    fun syncBackgroundService() {
        if (_client.value != null && prefs.backgroundLink) com.zenmerex.app.notify.AgentLinkService.start(context) else com.zenmerex.app.notify.AgentLinkService.stop(context)
    }

    /** Saves the route's link for its host and turns that tunnel on. */
    fun keepTunnel(route: com.zenmerex.app.core.net.TunnelRoute) {
        prefs.setTunnelLink(route.host, route.link())
        prefs.setTunnelOn(route.host, true)
    }

    /**
     * Saves accounts with the current active id, then republishes the switcher list so renames and
     * removals show at once.
     */
    private fun persist() = servers.let { s ->
        credentials.saveAccounts(accounts, s.activeId.value)
        s.list.value =
            accounts.map(Accounts::entry)
    }
}
