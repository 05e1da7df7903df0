/*
 * Builds a shell command that runs an embedded Python script on a node, and turns what comes back
 * into ProviderUsage records plus an error map. The script reads local login credentials for
 * claude and codex, queries each provider's usage endpoint and prints one JSON line. `command`
 * base64-encodes that script and passes only provider ids found in PROBED. `parse` reads the
 * script's stdout, and `parseNode` reads an already-parsed node answer. Both hand their
 * per-provider entries to `readings`, which is the single place where windows become QuotaMeter
 * values.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import java.util.Base64

/**
 * Сборка и разбор замера подписочных лимитов на ноде. Скрипт ходит в
 * usage-эндпоинты claude и ChatGPT (codex).
 */
object UsageProbe {
    const val AGENT_USAGE = "zenmerex.neural.agent.usage"
    /**
     * Stamped as `source` on every ProviderUsage that `readings` builds.
     */
    const val SOURCE = "machine"
    /**
     * Serves both as the allow-list for `command` and as the set and order of root keys that
     * `parse` reads.
     */
    val PROBED = listOf("claude", "codex")

    /** Самодостаточный скрипт на ноде: stdout — одна строка JSON {provider: реплика|ошибка}. */
    val SCRIPT = """
import json, os, sys, time, urllib.request, urllib.error
want = set(sys.argv[1:]) or {'claude', 'codex'}
def call(url, headers):
    req = urllib.request.Request(url, headers=headers)
    try:
        with urllib.request.urlopen(req, timeout=15) as r:
            return r.status, json.loads(r.read())
    except urllib.error.HTTPError as e:
        return e.code, None
    except Exception as e:
        return 0, type(e).__name__
def iso_ms(s):
    if not s: return None
    try:
        from datetime import datetime
        return int(datetime.fromisoformat(s.replace('Z', '+00:00')).timestamp() * 1000)
    except Exception:
        return None
out = {"v": 1, "at": int(time.time() * 1000)}
def claude():
    try:
        base = os.environ.get('CLAUDE_CONFIG_DIR') or os.path.expanduser('~/.claude')
        cred = json.load(open(os.path.join(base, '.credentials.json'))).get('claudeAiOauth') or {}
        tok = cred.get('accessToken')
        if not tok:
            out['claude'] = {"ok": False, "error": "no_login"}
        else:
            st, j = call('https://api.anthropic.com/api/oauth/usage', {'Authorization': 'Bearer ' + tok, 'anthropic-beta': 'oauth-2025-04-20', 'User-Agent': 'zenmerex-usage/1'})
            if st == 200 and isinstance(j, dict):
                w = []
                known = ['five_hour', 'seven_day']
                for k in known + sorted(x for x in j if x not in known and (x.startswith('five_hour_') or x.startswith('seven_day_'))):
                    v = j.get(k)
                    if isinstance(v, dict) and v.get('utilization') is not None:
                        w.append({"id": k, "usedPct": v.get('utilization'), "resetAt": iso_ms(v.get('resets_at'))})
                out['claude'] = {"ok": True, "plan": cred.get('subscriptionType'), "windows": w}
            else:
                out['claude'] = {"ok": False, "error": "token_expired" if st == 401 else ("http_%s" % st if st else str(j))}
    except FileNotFoundError:
        out['claude'] = {"ok": False, "error": "no_login"}
    except Exception as e:
        out['claude'] = {"ok": False, "error": type(e).__name__}
def codex():
    try:
        home = os.environ.get('CODEX_HOME') or os.path.expanduser('~/.codex')
        t = (json.load(open(os.path.join(home, 'auth.json'))).get('tokens') or {})
        if not t.get('access_token'):
            out['codex'] = {"ok": False, "error": "no_login"}
        else:
            st, j = call('https://chatgpt.com/backend-api/wham/usage', {'Authorization': 'Bearer ' + t['access_token'], 'ChatGPT-Account-Id': t.get('account_id') or '', 'User-Agent': 'zenmerex-usage/1'})
            if st == 200 and isinstance(j, dict):
                rl = j.get('rate_limit') or {}
                w = []
                for k in ('primary_window', 'secondary_window'):
                    v = rl.get(k)
                    if isinstance(v, dict) and v.get('used_percent') is not None:
                        ra = v.get('reset_at')
                        w.append({"id": k.split('_')[0], "usedPct": v.get('used_percent'), "windowSec": v.get('limit_window_seconds'), "resetAt": ra * 1000 if ra else None})
                out['codex'] = {"ok": True, "plan": j.get('plan_type'), "limitReached": rl.get('limit_reached'), "windows": w}
            else:
                out['codex'] = {"ok": False, "error": "token_expired" if st == 401 else ("http_%s" % st if st else str(j))}
    except FileNotFoundError:
        out['codex'] = {"ok": False, "error": "no_login"}
    except Exception as e:
        out['codex'] = {"ok": False, "error": type(e).__name__}
for name, read in (('claude', claude), ('codex', codex)):
    if name in want:
        read()
print(json.dumps(out))
""".trimIndent()

    /** Команда для всех PROBED-провайдеров; скрипт передаётся base64’ом, чтобы не экранировать кавычки. */
    val command: String get() = command(PROBED)

    /**
     * Только для нужных provider-id; неизвестное имя не попадает в команду.
     * Один Python-процесс читает все выбранные logged-in аккаунты и auth на ноде.
     */
    fun command(agents: Collection<String>): String {
        // As base64 the script is one token of letters, digits, `+`, `/` and `=`, so `echo` needs
        // no quoting. `python3 -` then reads the decoded script from stdin.
        val b64 = Base64.getEncoder().encodeToString(SCRIPT.encodeToByteArray())
        // The filter keeps caller order and duplicates. If nothing matches, no argv is passed, and
        // the script falls back to both providers: command(listOf("gemini")) ends in "python3 - "
        // and probes claude and codex.
        val selected = agents.filter { it in PROBED }
        // Only PROBED names reach this join, so no caller-supplied text enters the shell line.
        return "echo $b64 | base64 -d | python3 - ${selected.joinToString(" ")}"
    }

    /** Нормализация окна: длина → стабильный id ("five_hour"/"seven_day"). */
    private fun windowId(id: String, seconds: Long?): String = when (seconds) {
        // 18,000 s is five hours and 604,800 s is seven days. A codex "primary" window with
        // windowSec 18000 becomes "five_hour". Claude windows carry no windowSec and keep their
        // own id.
        18_000L -> "five_hour"
        604_800L -> "seven_day"
        else -> id
    }

    /** Коды ошибок → понятные человеку русские фразы для UI. */
    fun errorText(code: String?): String = when (code) {
        "no_login" -> "на компьютере нет входа"
        "token_expired" -> "доступ истёк — обновится при следующем запуске агента"
        "http_429" -> "провайдер временно не отдаёт лимиты"
        "no_scope" -> "этот вход не может читать свои лимиты"
        // Covers entries that report failure without any error string.
        null -> "нет данных"
        else -> "ошибка: $code"
    }

    /**
     * `usage` holds providers that reported ok. `errors` is keyed by provider id, or by "probe"
     * when the whole output is unusable.
     */
    data class Result(
        val usage: List<ProviderUsage>,
        val errors: Map<String, String>,
    )

    /** Разбор stdout одной строкой → реплики (source machine, срок 5 мин). */
    fun parse(stdout: String, machineId: String, host: String?): Result {
        /**
         * Takes the last line that starts with "{" after leading whitespace, so earlier stray
         * output lines are ignored.
         */
        val line = stdout.lineSequence().lastOrNull { it.trimStart().startsWith("{") }
            ?: return Result(emptyList(), mapOf("probe" to "no_output"))
        /**
         * A line that looks like JSON but fails to parse yields bad_output instead of throwing.
         */
        val root = runCatching { HJson.parseToJsonElement(line) }.getOrElse {
            return Result(emptyList(), mapOf("probe" to "bad_output"))
        }
        /**
         * Script entries carry no atMs, so the root "at" becomes the fetch time for every
         * provider. If "at" is missing, the local clock is used.
         */
        val generatedAt = root["at"].getLong() ?: System.currentTimeMillis()
        /**
         * Root keys such as "v" and "at" are skipped. A provider absent from the output produces
         * neither usage nor an error.
         */
        val providerEntries = PROBED.mapNotNull { provider ->
            root[provider]?.let { provider to it }
        }
        return readings(providerEntries, machineId, host, generatedAt)
    }

    /** Разбор ответа ноды; время замера берётся только из atMs каждой реплики. */
    fun parseNode(answer: JsonElement?, machineId: String, host: String?): Result? {
        // Returns null rather than an empty Result, so callers can tell a failed node answer from
        // a node that had no readings.
        if (answer["ok"].getBool() != true) return null
        val providers = answer["readings"] as? JsonObject ?: return null
        // With no fallback time, any reading lacking atMs is dropped in `readings`.
        return readings(providers.entries.map { it.key to it.value }, machineId, host, null)
    }

    private fun readings(
        providerEntries: List<Pair<String, JsonElement>>,
        machineId: String,
        host: String?,
        fallbackGeneratedAt: Long?,
    ): Result {
        val usage = mutableListOf<ProviderUsage>()
        val errors = mutableMapOf<String, String>()
        for ((agent, r) in providerEntries) {
            // The error is recorded before the ok check, so a provider can appear in both `errors`
            // and `usage`.
            r["error"].getStr()?.let { errors[agent] = it }
            if (r["ok"].getBool() != true) {
                // Keeps a reported error code, and only marks silent failures as "unknown".
                if (agent !in errors) errors[agent] = "unknown"
                continue
            }
            // An ok entry with no usable timestamp is skipped entirely and leaves no error entry
            // either.
            val at = r["atMs"].getLong() ?: fallbackGeneratedAt ?: continue
            // A missing windows array gives an empty meter list, and windows without an id are
            // dropped.
            val meters = (r["windows"].getArr() ?: emptyList()).mapNotNull { w ->
                val id = w["id"].getStr() ?: return@mapNotNull null
                // A share is built only when its "of" string is present. Its two percentages may
                // still be null.
                val share = w["share"]?.let { s ->
                    s["of"].getStr()?.let { of ->
                        QuotaMeter.Share(of, (s["usedPct"] as? JsonPrimitive)?.doubleOrNull, (s["allowancePct"] as? JsonPrimitive)?.doubleOrNull)
                    }
                }
                // `label` keeps the raw id while `id` is normalized. resetAtMs takes precedence
                // over resetAt, and the script already emits resetAt in milliseconds. `status`
                // comes from the provider-level limitReached, so it applies to every meter of that
                // provider. Claude entries never send limitReached and always get "ok".
                QuotaMeter(
                    id = windowId(id, w["windowSec"].getLong()),
                    label = id,
                    usedPct = (w["usedPct"] as? JsonPrimitive)?.doubleOrNull,
                    resetAt = w["resetAtMs"].getLong() ?: w["resetAt"].getLong(),
                    status = if (r["limitReached"].getBool() == true) "limit_reached" else "ok",
                    model = w["model"].getStr(),
                    share = share,
                )
            }
            // The recordId pairs agent and machine, so each machine yields at most one record per
            // provider in a result. The plan doubles as the account label, and 300,000 ms marks
            // the record stale after five minutes.
            usage += ProviderUsage(
                recordId = "direct:$agent:$machineId",
                providerId = agent,
                plan = r["plan"].getStr(),
                accountLabel = r["plan"].getStr(),
                fetchedAt = at,
                staleAfterMs = 300_000L,
                state = "loaded_data",
                meters = meters,
                source = SOURCE,
                host = host,
                machineId = machineId,
                error = r["error"].getStr(),
            )
        }
        // Usage keeps the input order. Errors are keyed by provider, with the last write winning.
        return Result(usage, errors)
    }
}
