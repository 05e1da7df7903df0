package com.zenmerex.app.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.core.phone.PhoneActions
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A tap on the "Выполнить" button — opens and closes in an instant. All it does
 * is hand the request to the [PhoneActionRunner] and show nothing; the runner decides on its
 * own whether there is anything to answer or to show.
 *
 * The request is read not from the fields in the intent but from the canonical JSON string —
 * parsing and action checking are the same ones the screen uses, with no copy of them here.
 */
class PhoneActionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val runner = PhoneActionHub.host as? PhoneActionRunner
        val sessionId = intent.getStringExtra(EXTRA_SESSION)
        // The id is the one in the bytes, not in the name of anything: the intent this arrived
        // with could have been assembled by anyone from whom it could get.
        val request = runCatching { requestOf(intent) }.getOrNull()
        if (runner == null || sessionId == null || request == null) {
            AppLog.w(
                "PhoneActions",
                "a notification's button without its request (signed out?)",
            )
        } else {
            runner.fromNotification(
                this,
                intent.getStringExtra(EXTRA_OP) ?: "",
                sessionId,
                request,
            )
        }
        finish()
    }

    companion object {
        private const val EXTRA_SESSION = "sessionId"
        private const val EXTRA_OP = "op"
        private const val EXTRA_EVENT = "event"
        private const val EXTRA_SEQ = "seq"
        private const val EXTRA_CREATED = "createdAt"

        /**
         * The intent for the button is a sample of the screen's single action, and not a
         * second description of it: it is made out of the same parameters the agent wrote.
         *
         * Two instructions, one block, but different requests, must not reach the same
         * notification: this is for notify() and for the pending intent both.
         */
        fun intent(
            context: Context,
            op: String,
            sessionId: String,
            r: PhoneActions.Request,
        ): Intent = Intent(context, PhoneActionActivity::class.java)
            .setAction("com.zenmerex.app.PHONE_ACTION.$op.${r.id}")
            .putExtra(EXTRA_OP, op)
            .putExtra(EXTRA_SESSION, sessionId)
            .putExtra(EXTRA_EVENT, eventOf(r).toString())
            .putExtra(EXTRA_SEQ, r.seq)
            .putExtra(EXTRA_CREATED, r.createdAt)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)

        private fun eventOf(request: PhoneActions.Request): JsonObject {
            val (name, params) = when (val action = request.action) {
                is PhoneActions.Action.Alarm -> "alarm" to pairsToJson(
                    "hour" to action.hour, "minute" to action.minute,
                    "days" to action.days, "label" to action.label,
                )
                is PhoneActions.Action.Timer -> "timer" to pairsToJson(
                    "seconds" to action.seconds, "label" to action.label,
                )
                is PhoneActions.Action.Calendar -> "calendar" to pairsToJson(
                    "title" to action.title, "start" to action.start,
                    "end" to action.end, "allDay" to action.allDay,
                    "location" to action.location,
                )
                is PhoneActions.Action.OpenApp -> "app" to pairsToJson(
                    "app" to action.app,
                )
                is PhoneActions.Action.Settings -> "settings" to pairsToJson(
                    "page" to action.page,
                )
                is PhoneActions.Action.Call -> "call" to pairsToJson(
                    "number" to action.number, "name" to action.name,
                )
            }
            return JsonObject(
                buildMap {
                    put("type", JsonPrimitive("zenmerex-phone-action"))
                    put("v", JsonPrimitive(1))
                    put("by", JsonPrimitive("agent"))
                    put("id", JsonPrimitive(request.id))
                    put("action", JsonPrimitive(name))
                    put("params", params)
                    put("ttlMs", JsonPrimitive(request.deadline - request.createdAt))
                    request.reason?.let { put("reason", JsonPrimitive(it)) }
                },
            )
        }

        private fun pairsToJson(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
            pairs.mapNotNull { (name, value) ->
                val element: JsonElement = when (value) {
                    is String -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    is List<*> -> JsonArray(value.map { JsonPrimitive(it as Number) })
                    else -> return@mapNotNull null
                }
                name to element
            }.toMap(),
        )

        private fun requestOf(intent: Intent): PhoneActions.Request? {
            // The JSON is passed through the intent as it is, as a string: HJson is strict,
            // and a copy of it through Bundle would not be strict.
            val event = intent.getStringExtra(EXTRA_EVENT) ?: return null
            val data = HJson.parseToJsonElement(event)
            val created = intent.getLongExtra(EXTRA_CREATED, 0L)
            // The very canonical JSON that text-only actions get from RawMessage: one
            // and the same parser, the same checks and the same floors — and not a single
            // copy of them in the notification button only.
            return PhoneActions.parse(
                RawMessage(
                    id = "n",
                    seq = intent.getLongExtra(EXTRA_SEQ, 0L),
                    localId = null,
                    role = "agent",
                    createdAt = created,
                    updatedAt = created,
                    body = JsonObject(
                        mapOf(
                            "role" to JsonPrimitive("agent"),
                            "content" to JsonObject(
                                mapOf(
                                    "type" to JsonPrimitive("event"),
                                    "data" to data,
                                ),
                            ),
                        ),
                    ),
                ),
            )
        }
    }
}
