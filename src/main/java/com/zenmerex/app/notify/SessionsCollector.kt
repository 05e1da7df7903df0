package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class SessionsCollector(
    private val watcher: AgentEventWatcher,
) : FlowCollector<Pair<Map<String, SessionInfo>, String?>> {
    override suspend fun emit(value: Pair<Map<String, SessionInfo>, String?>) {
        val (map, me) = value
        // A snapshot paired with a non-null second value changes nothing: no baseline, no refresh
        // count, no notifications.
        if (me != null) return // при непустом втором элементе снимок пропускаем
        val prev = watcher.baseline

        // The old baseline is kept in prev first, so it can be compared against this snapshot
        // below.
        watcher.baseline = map
        val currentRefreshes = watcher.client.sessionsRefreshes.value
        // список сессий перезагружался с прошлого снимка (refreshes < 0 — снимков ещё не было)
        val refreshesAdvanced = watcher.refreshes >= 0 && currentRefreshes != watcher.refreshes
        watcher.refreshes = currentRefreshes
        val nowMillis = System.currentTimeMillis()
        if (prev == null) {
            // первый снимок: все текущие запросы разрешений считаем уже
            // уведомлёнными, чтобы не показывать их повторно
            for (s in map.values) {
                for (req in s.permissionRequests) {
                    // Keys are "sessionId:requestId", so a request already present at startup
                    // never counts as new.
                    watcher.notifiedRequests += "${s.id}:${req.id}"
                }
            }
            // то же самое для ожидающих peer-hold-ов
            for (s in map.values) {
                for (held in PeerHolds.pending(s.agentState)) {
                    watcher.notifiedRequests +=
                        "${s.id}:peer:${held.key}"
                }
            }
            // групповые чаты с непросмотренными сообщениями, которые не на экране:
            // проверяем, не зовут ли в них меня
            val calling = ArrayList<SessionInfo>()
            for (s in map.values) {
                if (!People.isGroup(s)) continue
                // чат ни разу не открывался — lastViewedSessionSeq считаем -1
                val me = s.lastViewedSessionSeq ?: -1L
                // Nothing is unread once the viewed seq reaches the session seq. A chat that was
                // never opened (-1) with seq 0 still counts.
                if (me >= s.seq) continue
                if (watcher.onScreen(s.id)) continue
                calling += s
            }
            for (s in calling) {
                watcher.scope.launch {
                    val n = try {
                        watcher.callingMeNow(s.id)
                    } catch (_: Throwable) {
                        null // нет ответа != зелёный свет
                    } ?: return@launch
                    // Keeping the maximum means a late or out-of-order reply never lowers
                    // rangThrough.
                    watcher.rangThrough.merge(s.id, n) { a, b -> maxOf(a, b) }
                    watcher.client.mentionChats.update { it + s.id }
                }
            }
        } else {
            // последующие снимки: сравниваем каждую сессию с предыдущим состоянием;
            // «догоняющий» режим — только после перезагрузки списка и для давних новостей
            for (s in map.values) {
                // Catch-up applies only after a list reload, and only to news older than
                // catchUpFreshMs. With a 60000 ms threshold, news from 90 s ago qualifies and news
                // from 30 s ago does not.
                watcher.onSession(
                    prev[s.id], s,
                    refreshesAdvanced &&
                        nowMillis - watcher.newsAt(s) > watcher.catchUpFreshMs,
                )
            }
        }
    }
}
