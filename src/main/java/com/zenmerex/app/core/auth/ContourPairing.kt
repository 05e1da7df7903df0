/*
 * Pairs a phone with a computer through a QR invite. On the computer, Offer opens a pairing on its
 * server, turns it into an Invite link, polls pairingStatus for a phone's request, and then
 * approves or consumes it. On the phone, parse decodes the link and PhoneJoin asks the directory
 * for the node's route. verifyRoute checks that route against the nodeId and pin from the QR, then
 * the tunnel comes up and Join requests credentials sealed to its own box key and waits for them.
 * qrExpiry and qrNext decide whether a shown QR is kept, renewed or dropped, and devices and
 * revoke manage linked devices.
 */
package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.net.Tunnels
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Связка телефона с компьютером по QR: разбор инвайта, проверка маршрута от каталога
 * и шаги pairing на стороне компьютера и телефона.
 */
@Suppress("LargeClass")
object ContourPairing {
    /** Каталог по умолчанию для [Offer]. */
    const val DIRECTORY = "https://agent.example/contour"

    /**
     * Lowercase base32 alphabet. nodeIdOf picks one character per 5-bit group, so these 32
     * characters are exactly the ones NODE_ID allows.
     */
    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

    /** Время жизни QR, если сервер не прислал свой срок. */
    const val QR_TTL_MS = 2 * 60_000L

    /** Верхняя граница возраста QR, после которого его можно продлить (см. [qrNext]). */
    const val QR_MIN_LIFE_MS = 30_000L

    /**
     * 26 characters of the alphabet above, which is the length nodeIdOf returns.
     */
    private val NODE_ID = "[a-z2-7]{26}".toRegex()
    /**
     * A pairId is accepted only with URL-safe characters and at most 128 of them.
     */
    private val PAIR_ID = "[A-Za-z0-9_-]{1,128}".toRegex()
    /**
     * 43 characters matches base64url of 32 bytes without padding, which is how startPairing
     * builds the secret.
     */
    private val SECRET = "[A-Za-z0-9_-]{43}".toRegex()

    /**
     * Join.request throws this on a 404. PhoneJoin.run also shows its message when the invite's
     * expiresAt has already passed.
     */
    class PairingGone : IllegalStateException(
        "QR на компьютере устарел — откройте «Подключить телефон» заново",
    )

    // ---- QR-инвайт -------------------------------------------------------------------------

    /** То, что зашито в QR. */
    data class Invite(
        val nodeId: String,
        val publicKey: String,
        val pin: String,
        val directory: String,
        override val pairId: String,
        override val secret: String,
        override val expiresAt: Long,
    ) : Target {
        // Same host name that verifyRoute puts into the TunnelRoute it returns, since both are
        // built from the nodeId.
        val host: String
            get() = "$nodeId.node.zenmerex"

        override val serverUrl: String
            get() = "https://$host"

        // Inverse of parse. The JSON holds exactly the eight keys parse requires, so adding or
        // renaming a field here needs the same change to parse's key set.
        fun link(): String {
            val json = buildJsonObject {
                put("v", 1)
                put("node", nodeId)
                put("key", publicKey)
                put("pin", pin)
                put("dir", directory)
                put("pair", pairId)
                put("secret", secret)
                put("exp", expiresAt)
            }.toString()
            // PREFIX is followed by base64url of the UTF-8 JSON, and parse strips the same prefix
            // before decoding.
            return "$PREFIX${B64.encUrl(json.encodeToByteArray())}"
        }
    }

    /** Разбор QR. Любая ошибка — null. */
    @Suppress("ReturnCount")
    fun parse(text: String): Invite? {
        // runCatching is inline, so each return null inside leaves parse directly. Anything thrown
        // along the way also ends as null through getOrNull: bad base64, non-JSON text, or a body
        // that is not an object.
        return runCatching {
            fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content

            // Whitespace around the scanned text is tolerated, but the prefix must match exactly.
            val value = text.trim()
            if (!value.startsWith(PREFIX)) return null
            val body = HJson.parseToJsonElement(
                B64.decUrl(value.removePrefix(PREFIX)).decodeToString(),
            ) as JsonObject
            // Лишние или недостающие поля — чужой QR.
            if (body.keys != setOf("v", "node", "key", "pin", "dir", "pair", "secret", "exp")) return null
            // The version field must read as the number 1; anything else rejects the invite.
            if ((body["v"] as? JsonPrimitive)?.longOrNull != 1L) return null
            val nodeId = body.str("node")?.takeIf { it.matches(NODE_ID) } ?: return null
            val publicKey = body.str("key")?.takeIf { B64.dec(it).size == 32 } ?: return null
            // nodeId должен выводиться из publicKey.
            if (nodeIdOf(B64.dec(publicKey)) != nodeId) return null
            val pin = body.str("pin")?.takeIf { B64.dec(it).size == 32 } ?: return null
            // The directory later becomes the base URL of the resolve request, so it must pass
            // validOrigin.
            val directory = body.str("dir")?.takeIf { validOrigin(it) } ?: return null
            val pairId = body.str("pair")?.takeIf { it.matches(PAIR_ID) } ?: return null
            val secret = body.str("secret")?.takeIf { it.matches(SECRET) } ?: return null
            // exp only has to be a positive number here. PhoneJoin.run is where it is compared
            // with the clock.
            val exp = (body["exp"] as? JsonPrimitive)?.longOrNull
                ?.takeIf { it > 0 }
                ?: return null
            Invite(nodeId, publicKey, pin, directory, pairId, secret, exp)
        }.getOrNull()
    }

    /** sha256(publicKey) → 26 символов base32/lower без паддинга. */
    fun nodeIdOf(publicKey: ByteArray): String {
        // The 32-byte digest gives 256 bits. Packing them 5 at a time yields 52 characters, of
        // which only the first 26 (130 bits) are kept.
        val digest = Crypto.sha256(publicKey)
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in digest) {
            // Only the lowest bits-many bits of buffer are read later. Bits lost off the top of
            // the Int as it keeps shifting left therefore do not change the output.
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                // Example: a first byte 0xA0 (10100000) sets bits to 8. Its top five bits, 10100 =
                // 20, map to 'u', and three bits stay in buffer for the next group.
                out.append(BASE32[(buffer ushr (bits - 5)) and 31])
                bits -= 5
            }
        }
        // Pads the last partial group with zero bits on the right. For a 256-bit digest that group
        // is the 52nd character, past the 26 kept.
        if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 31])
        return out.substring(0, 26)
    }

    /** https-origin: без пробелов, query, фрагмента и userinfo, без завершающего «/», не длиннее 200. */
    fun validOrigin(text: String): Boolean {
        // A trailing slash is rejected by text alone; any other path after the host is not checked
        // by this method.
        if (text.length > 200 || text.any { it.isWhitespace() } || text.endsWith("/")) return false
        return try {
            // A malformed string makes the URI constructor throw, which the catch turns into
            // false. A URI with no authority has a null host and fails the host check.
            val uri = URI(text)
            uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.rawUserInfo == null
        } catch (_: Throwable) {
            false
        }
    }

    // ---- route: каталог подписал → комп подтвердил ------------------------------------------

    /** secretHash = base64url(sha256(secret)). */
    fun secretHash(secret: String): String = B64.encUrl(Crypto.sha256(secret.encodeToByteArray()))

    /**
     * Проверяет ответ каталога: набор полей маршрута, ключ узла, подпись над challenge,
     * pin из QR и время выдачи.
     * @throws RouteRefused при любом несовпадении
     */
    @Suppress("ReturnCount")
    fun verifyRoute(answer: JsonObject, nodeId: String, pin: String, now: Long = System.currentTimeMillis()): TunnelRoute {
        /** Строковое поле маршрута; иначе RouteRefused с именем поля. */
        fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?: throw RouteRefused(key)

        // Each failed check throws RouteRefused with a short reason, and the checks run in order,
        // so the first mismatch names the reason that PhoneJoin.run shows to the user.
        val route = answer["route"] as? JsonObject ?: throw RouteRefused("no route")
        // Строго ['v','nodeId','publicKey','broker','pin','transport','services','issuedAt'].
        if (route.keys !=
            setOf("v", "nodeId", "publicKey", "broker", "pin", "transport", "services", "issuedAt")
        ) {
            // Requiring this exact key set refuses any extra field. It also lets routeText read
            // every field without further presence checks.
            throw RouteRefused("unexpected fields")
        }
        if ((route["v"] as? JsonPrimitive)?.longOrNull != 1L) throw RouteRefused("version")
        // The route must be for the node the QR names, and its key must hash to that nodeId. This
        // ties the directory's answer to the key in the QR.
        val got = route.str("nodeId")
        if (got != nodeId) throw RouteRefused("another node")
        // Decode errors become null through runCatching, so they surface as
        // RouteRefused("publicKey") rather than a raw exception.
        val publicKey = runCatching { B64.dec(route.str("publicKey")) }.getOrNull()
            ?.takeIf { it.size == 32 }
            ?: throw RouteRefused("publicKey")
        if (nodeIdOf(publicKey) != got) throw RouteRefused("the key does not give the nodeId")
        val broker = route.str("broker").takeIf { validOrigin(it) } ?: throw RouteRefused("broker")
        val routePin = route.str("pin")
        if (route.str("transport") != "ws-tls13-mux1") throw RouteRefused("transport")
        // Entries that are not primitives become null and then fail the membership check below.
        val services = (route["services"] as? JsonArray)
            ?.map { (it as? JsonPrimitive)?.content }
            ?: throw RouteRefused("services")
        // Services must be non-empty, free of duplicates, drawn from relay and stt, and include
        // relay. So ["relay"] and ["stt","relay"] pass, while ["stt"] and ["relay","relay"] do
        // not.
        if (services.isEmpty() ||
            services.any { it !in setOf("relay", "stt") } ||
            services.toSet().size != services.size ||
            "relay" !in services
        ) {
            throw RouteRefused("services")
        }
        val issuedAt = (route["issuedAt"] as? JsonPrimitive)?.longOrNull ?: throw RouteRefused("issuedAt")
        // The challenge must be base64 that decodes to 32 bytes; a decode error counts as false
        // through getOrDefault.
        val challenge = (answer["challenge"] as? JsonPrimitive)?.contentOrNull
            ?.takeIf { runCatching { B64.dec(it).size == 32 }.getOrDefault(false) }
            ?: throw RouteRefused("challenge")
        val signature = (answer["signature"] as? JsonPrimitive)?.content
            ?.let { runCatching { B64.dec(it) }.getOrNull() }
            ?: throw RouteRefused("signature")
        // Verified with the route's own publicKey over routeText. That text lists fields in a
        // fixed order with services sorted, so the array order from the directory does not matter.
        // routeText casts each field directly and relies on the checks above having passed.
        if (!Crypto.ed25519Verify(publicKey, routeText(route, challenge).encodeToByteArray(), signature)) {
            throw RouteRefused("signature")
        }
        // pin маршрута должен совпасть с pin из QR.
        if (routePin != pin) throw RouteRefused("pin")
        // Не дальше суток в будущем и не старше 400 дней.
        if (issuedAt > now + DAY_MS || issuedAt < now - 400 * DAY_MS) {
            // With DAY_MS at 86,400,000, issuedAt may be at most one day ahead of now and at most
            // 34,560,000,000 ms (400 days) behind it.
            throw RouteRefused("issuedAt")
        }
        // The pin returned here is already known to equal the QR's pin.
        return TunnelRoute("$got.node.zenmerex", broker, got, routePin)
    }

    /** Текст маршрута, над которым стоит подпись узла. */
    fun routeText(route: JsonObject, challenge: String): String = listOf(
        "zenmerex-route/1",
        "challenge:$challenge",
        "nodeId:${(route["nodeId"] as JsonPrimitive).content}",
        "publicKey:${(route["publicKey"] as JsonPrimitive).content}",
        "broker:${(route["broker"] as JsonPrimitive).content}",
        "pin:${(route["pin"] as JsonPrimitive).content}",
        "transport:${(route["transport"] as JsonPrimitive).content}",
        "services:${(route["services"] as JsonArray).map { (it as JsonPrimitive).content }.sorted().joinToString(",")}",
        "issuedAt:${(route["issuedAt"] as JsonPrimitive).content}",
    ).joinToString("\n")

    /**
     * Computer-side view of a pairing, produced by pairingStatus. It reads Waiting until a phone
     * requests, Requested with the phone's key, label and confirm code, and Gone after a 404.
     */
    sealed interface Status {
        data object Waiting : Status
        data object Gone : Status
        data class Requested(val publicKey: String, val deviceLabel: String?, val confirmCode: String) : Status
    }

    /** Маршрут от каталога не прошёл проверку; сообщение — что именно не сошлось. */
    class RouteRefused(reason: String) : IllegalStateException(reason)

    // ---- телефон ----------------------------------------------------------------------------

    /** Телефон по QR: найти компьютер через каталог, поднять туннель и пройти [Join]. */
    class PhoneJoin(
        private val invite: Invite,
        private val deviceLabel: String,
        private val tunnel: (TunnelRoute) -> Unit = Tunnels::connect,
    ) {
        /** Ход [run] для onStep. */
        sealed interface Step {
            /**
             * Reported before the directory lookup starts.
             */
            data object Finding : Step
            /**
             * Carries the confirm code the computer returned from Join.request. Waiting for
             * approval starts right after it is reported.
             */
            data class Confirm(val code: String) : Step
            /**
             * Always the last step reported; run returns null after it.
             */
            data class Failed(val message: String) : Step
        }

        /**
         * Любая ошибка сообщается как [Step.Failed] и даёт `null`;
         * успех — (Credentials, маршрут туннеля).
         */
        suspend fun run(onStep: (Step) -> Unit): Pair<Credentials, TunnelRoute>? {
            // Expiry is checked against the device clock before any network call.
            if (System.currentTimeMillis() > invite.expiresAt) return fail(onStep, PairingGone().message!!)

            onStep(Step.Finding)
            // resolve returns null only on a 404 from the directory, which is shown as the
            // computer being offline.
            val route = try {
                resolve(invite) ?: return fail(
                    onStep,
                    "Компьютер сейчас не на связи: ZenmeRex на нём должен быть запущен, а " +
                        "«Свой компьютер» — включён",
                )
            } catch (refused: RouteRefused) {
                // refused.message is the short reason from verifyRoute, embedded in the text shown
                // to the user.
                return fail(
                    onStep,
                    "Это не тот компьютер, что показал QR (не сходится ${refused.message}) " +
                        "— подключение отменено",
                )
            } catch (e: IOException) {
                return fail(onStep, e.message ?: "Не удалось связаться с каталогом")
            }
            // The tunnel comes up before Join, whose requests go to invite.serverUrl. That URL
            // uses the same host name the route carries.
            tunnel(route)

            val join = Join(invite, deviceLabel)
            // Cancellation is rethrown so the coroutine stops instead of showing a failure. Any
            // other exception, PairingGone and PairingTaken included, becomes Step.Failed with its
            // message.
            val code = try {
                join.request()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                return fail(onStep, e.message ?: "Компьютер не принял запрос")
            }
            onStep(Step.Confirm(code))

            // await returns null only when its default 600,000 ms deadline passes, which is the
            // ten minutes named in the message.
            val credential = join.await() ?: return fail(onStep, "Компьютер не подтвердил подключение за 10 минут")
            return credential to route
        }

        /**
         * Returning Nothing? lets callers use fail both after ?: return and as a plain return
         * where a Pair is expected.
         */
        private fun fail(onStep: (Step) -> Unit, message: String): Nothing? {
            onStep(Step.Failed(message))
            return null
        }
    }

    /** Спрашивает у каталога маршрут узла из QR и проверяет его; 404 — узел не найден, null. */
    suspend fun resolve(invite: Invite): TunnelRoute? {
        val answer = try {
            Http.request(
                "POST",
                "${invite.directory}/directory/v1/resolve",
                null,
                buildJsonObject { put("nodeId", invite.nodeId) },
            ).jsonObject
        } catch (error: HttpException) {
            // Only 404 means the node is unknown; every other HTTP error propagates to the caller.
            if (error.code == 404) return null
            throw error
        }
        // The route is returned only after verifyRoute checks it against the nodeId and pin from
        // the QR.
        return verifyRoute(answer, invite.nodeId, invite.pin)
    }

    /**
     * Телефонная сторона pairing: [request] отправляет свой ключ и получает код подтверждения,
     * [await] ждёт одобрения и открывает выданные учётные данные.
     */
    class Join(
        val invite: Target,
        private val deviceLabel: String,
        /** Подпись девайса по его ключу; по умолчанию — [deviceLabel]. */
        private val label: (publicKeyB64: String) -> String = { deviceLabel },
    ) {
        // A fresh box key pair is made for each Join. open uses only this secret, so await must be
        // called on the same instance that sent request.
        private val secret = Crypto.randomBytes(32)
        private val publicKey = Crypto.boxPublicKey(secret)
        val publicKeyB64: String = B64.enc(publicKey)

        // 404 — QR устарел; 401 с already_requested — QR уже занят другим телефоном.
        suspend fun request(): String {
            // Two POSTs run in order. The first sends the public key to the account request
            // endpoint. Only the second, carrying pairId, the raw secret from the QR and the key,
            // supplies the confirm code.
            val json = try {
                Http.request(
                    "POST",
                    "${invite.serverUrl}/v2/auth/account/request",
                    null,
                    buildJsonObject { put("publicKey", publicKeyB64) },
                )
                Http.request(
                    "POST",
                    "${invite.serverUrl}/v1/auth/pairing/request",
                    null,
                    buildJsonObject {
                        put("pairId", invite.pairId)
                        put("secret", invite.secret)
                        put("publicKey", publicKeyB64)
                        // The label is cut to 120 characters before sending.
                        put("deviceLabel", label(publicKeyB64).take(120))
                    },
                ).jsonObject
            } catch (error: HttpException) {
                // A 404 from either call becomes PairingGone, and a 401 whose body contains
                // already_requested becomes PairingTaken. Other HTTP errors propagate unchanged.
                if (error.code == 404) throw PairingGone()
                if (error.code == 401 && "already_requested" in error.body) {
                    throw PairingTaken()
                }
                throw error
            }
            // A missing or null confirmCode is an error, not an empty code.
            return (json["confirmCode"] as? JsonPrimitive)?.contentOrNull
                ?: throw IllegalStateException("Компьютер не прислал код")
        }

        // Опрашивает сервер, пока заявку не одобрят или не выйдет время.
        suspend fun await(timeoutMs: Long = 600_000, pollMs: Long = 1_500): Credentials? {
            // The deadline is wall-clock. With the defaults that allows at most about 400 polls
            // 1,500 ms apart, fewer when requests are slow.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // Each poll repeats the account request with the same public key. Any failure
                // counts as not yet authorized, and the loop goes on.
                val state = try {
                    Http.request(
                        "POST",
                        "${invite.serverUrl}/v2/auth/account/request",
                        null,
                        buildJsonObject { put("publicKey", publicKeyB64) },
                    ).jsonObject
                } catch (_: Throwable) {
                    null
                }
                val status = (state?.get("state") as? JsonPrimitive)?.contentOrNull
                // Only the state authorized ends the loop early. open then throws if the sealed
                // parts are missing or do not decrypt.
                if (state != null && status == "authorized") return open(state)
                delay(pollMs)
            }
            // Null means the deadline passed without authorization.
            return null
        }

        private fun open(state: JsonObject): Credentials {
            val sealed = B64.dec(
                (state["tokenEncrypted"] as? JsonPrimitive)?.contentOrNull
                    ?: throw IllegalStateException("Компьютер не прислал вход"),
            )
            // The token is sealed to this Join's box key and is decoded as UTF-8 text.
            val token = Crypto.openBoxBundle(sealed, secret)
                ?.decodeToString()
                ?: throw IllegalStateException("Не удалось расшифровать вход")
            // Токен и ключ аккаунта запечатаны на наш box-ключ.
            val key = (state["response"] as? JsonPrimitive)?.contentOrNull
                ?: throw IllegalStateException("Компьютер не прислал ключ")
            val link = Crypto.openBoxBundle(B64.dec(key), secret)
                ?: throw IllegalStateException("Не удалось расшифровать ключ аккаунта")
            // The opened key must be 33 bytes with a zero first byte. The remaining 32 bytes
            // become the account key in Credentials.
            if (link.size != 33 || link[0].toInt() != 0) {
                throw IllegalStateException("Неизвестный формат ключа аккаунта")
            }
            // The credentials point at the invite's serverUrl, with app as the last argument.
            return Credentials(
                invite.serverUrl,
                token,
                link.copyOfRange(1, 33),
                "app",
            )
        }
    }

    /**
     * Join.request throws this when the server answers 401 with already_requested.
     */
    class PairingTaken : IllegalStateException(
        "Этот QR уже отсканирован другим телефоном — покажите новый",
    )

    /** Начинает pairing на сервере: pairId, секрет и срок QR. */
    internal suspend fun startPairing(
        creds: Credentials,
    ): Triple<String, String, Long> {
        /**
         * 32 random bytes as base64url give the 43 characters SECRET expects. The server receives
         * only the hash, while the raw value goes into the QR and comes back from the phone.
         */
        val secret = B64.encUrl(Crypto.randomBytes(32))
        val json = Http.request(
            "POST",
            creds.serverUrl + "/v1/auth/pairing/start",
            creds.token,
            buildJsonObject { put("secretHash", secretHash(secret)) },
        ).jsonObject
        /**
         * A missing pairId ends in an exception from the cast.
         */
        val pairId = (json["pairId"] as JsonPrimitive).content
        /**
         * If expiresAt is missing or is not an ISO-8601 instant, the QR gets QR_TTL_MS, 120,000 ms
         * from now.
         */
        val expiresAt = runCatching {
            Instant.parse((json["expiresAt"] as JsonPrimitive).content).toEpochMilli()
        }.getOrElse {
            System.currentTimeMillis() + QR_TTL_MS
        }
        return Triple(pairId, secret, expiresAt)
    }

    /** Состояние pairing; 404 — [Status.Gone]. */
    internal suspend fun pairingStatus(
        creds: Credentials,
        invite: Target,
    ): Status {
        val json = try {
            // pairId is URL-encoded because it goes into the query string.
            Http.request(
                "GET",
                creds.serverUrl + "/v1/auth/pairing/status?pairId=" + URLEncoder.encode(invite.pairId, "UTF-8"),
                creds.token,
            ).jsonObject
        } catch (error: HttpException) {
            // A 404 means the pairing no longer exists; it is reported as Gone rather than thrown.
            if (error.code == 404) return Status.Gone
            throw error
        }
        // Any state other than requested, including a missing one, reads as Waiting. For
        // requested, the key and confirm code must be present or the cast throws; the label may be
        // absent.
        return if ((json["state"] as? JsonPrimitive)?.contentOrNull == "requested") {
            Status.Requested(
                (json["requestedPublicKey"] as JsonPrimitive).content,
                (json["requestedDeviceLabel"] as? JsonPrimitive)?.contentOrNull,
                (json["confirmCode"] as JsonPrimitive).content,
            )
        } else {
            Status.Waiting
        }
    }

    /**
     * Отправляет ответ, привязывающий ключ девайса к аккаунту, затем закрывает pairing;
     * ошибка закрытия не считается ошибкой одобрения.
     */
    internal suspend fun approvePairing(
        creds: Credentials,
        invite: Target,
        requested: Status.Requested,
    ) {
        // AuthService.linkResponse takes the machine key and the requesting device's decoded
        // public key. Its result is sent base64-encoded along with that public key.
        val response = B64.enc(AuthService.linkResponse(creds.machineKey, B64.dec(requested.publicKey)))
        Http.request(
            "POST",
            creds.serverUrl + "/v1/auth/account/response",
            creds.token,
            buildJsonObject {
                put("publicKey", requested.publicKey)
                put("response", response)
            },
        )
        // Consuming the pairing is best effort. Its failure is swallowed, so an approval whose
        // response was posted is not reported as failed.
        runCatching {
            cancelPairing(creds, invite)
        }
    }

    /** Закрывает pairing. */
    internal suspend fun cancelPairing(
        creds: Credentials,
        invite: Target,
    ) {
        // The same consume call ends a pairing both after approval and on cancel.
        Http.request(
            "POST",
            creds.serverUrl + "/v1/auth/pairing/consume",
            creds.token,
            buildJsonObject { put("pairId", invite.pairId) },
        )
    }

    /** Список привязанных устройств. */
    suspend fun devices(creds: Credentials): List<Device> {
        val json = Http.request("GET", creds.serverUrl + "/v1/zenmerex/devices", creds.token).jsonObject
        // A missing or non-array devices field gives an empty list.
        val array = json["devices"] as? JsonArray ?: JsonArray(emptyList())
        // Entries that are not objects or lack deviceId are dropped. linkedAt falls back to 0, and
        // via counts as pairing only when it equals pairing.
        return array.mapNotNull { element ->
            val device = element as? JsonObject ?: return@mapNotNull null
            Device(
                id = (device["deviceId"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                label = (device["label"] as? JsonPrimitive)?.contentOrNull,
                viaPairing = (device["via"] as? JsonPrimitive)?.contentOrNull == "pairing",
                linkedAt = (device["linkedAt"] as? JsonPrimitive)?.longOrNull ?: 0,
                revokedAt = (device["revokedAt"] as? JsonPrimitive)?.longOrNull,
            )
        }
    }

    /** Отзывает устройство. */
    suspend fun revoke(creds: Credentials, deviceId: String) {
        Http.request(
            "POST",
            creds.serverUrl + "/v1/zenmerex/devices/revoke",
            creds.token,
            buildJsonObject { put("deviceId", deviceId) },
        )
    }

    /**
     * revokedAt stays null when the answer carries no revocation time for the device.
     */
    data class Device(
        val id: String,
        val label: String?,
        val viaPairing: Boolean,
        val linkedAt: Long,
        val revokedAt: Long?,
    )

    private const val DAY_MS = 86_400_000L

    private const val PREFIX = "zenmerex://pair?v=1#"

    /** Общее для pairing: сервер, pairId, секрет и срок. */
    interface Target {
        /**
         * Milliseconds since the epoch, as produced by startPairing and checked in PhoneJoin.run.
         */
        val expiresAt: Long
        val pairId: String
        val secret: String
        val serverUrl: String
    }

    /** Сторона компьютера: выпускает [Invite] и ведёт заявки на него. */
    class Offer(
        private val creds: Credentials,
        private val nodeId: String,
        private val publicKey: String,
        private val pin: String,
        private val directory: String = DIRECTORY,
    ) {
        /**
         * Each call opens a new pairing with a fresh secret, while the node's identity fields stay
         * the same.
         */
        suspend fun start(): Invite {
            val (pairId, secret, expiresAt) = startPairing(creds)
            return Invite(nodeId, publicKey, pin, directory, pairId, secret, expiresAt)
        }

        /**
         * Expected order: call start, poll status until it returns Requested, then approve or
         * cancel with the same invite.
         */
        suspend fun status(invite: Target): Status = pairingStatus(creds, invite)

        suspend fun approve(invite: Target, requested: Status.Requested) {
            approvePairing(creds, invite, requested)
        }

        suspend fun cancel(invite: Target) {
            cancelPairing(creds, invite)
        }
    }

    // ---- срок QR ----------------------------------------------------------------------------

    /** Срок QR: от madeAt на присланную длительность (1 мс…20 мин), иначе [QR_TTL_MS]. */
    fun qrExpiry(madeAt: Long, expiresAt: Long): Long =
        madeAt + ((expiresAt - madeAt).takeIf { it in 1L..1_200_000L } ?: QR_TTL_MS)

    /** Что делать с показанным QR: ждать, продлить или считать истёкшим. */
    fun qrNext(
        status: Status,
        now: Long,
        madeAt: Long,
        expiresAt: Long,
        openedAt: Long,
        renewForMs: Long,
        renews: Boolean = true,
    ): QrNext {
        // The server's lifetime is kept only within 1..1,200,000 ms. For example, madeAt 1,000 and
        // expiresAt 61,000 give 61,000, but expiresAt 1,000 gives 121,000.
        val qrExpiry = qrExpiry(madeAt, expiresAt)
        // A pending phone request always keeps the QR, even past its expiry.
        if (status is Status.Requested) return QrNext.Wait
        // Otherwise the QR stays until its expiry, unless the server has already reported it Gone.
        if (status !is Status.Gone && now <= qrExpiry) return QrNext.Wait
        // Renewal needs three things: renews set, a screen opened less than renewForMs ago, and a
        // QR that has lived at least half its lifetime, capped at 30,000 ms. A 120,000 ms lifetime
        // thus needs 30,000 ms, and a 40,000 ms one needs 20,000 ms.
        if (renews && now - openedAt < renewForMs && now - madeAt >= minOf((qrExpiry - madeAt) / 2, QR_MIN_LIFE_MS)) {
            return QrNext.Renew
        }
        // Reached, for example, when renews is false or the screen has been open for renewForMs or
        // longer.
        return QrNext.Expired
    }

    /**
     * Result of qrNext for a QR that is currently shown.
     */
    enum class QrNext {
        Wait,
        Renew,
        Expired,
    }
}
