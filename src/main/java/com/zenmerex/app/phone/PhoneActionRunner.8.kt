package com.zenmerex.app.phone

import android.content.Context
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneUndo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class PhoneActionRunner(
	/** Operating context used by platform integrations. */
	private val context: Context,
	/** Current-time source. */
	private val now: () -> Long,
	/** Durable local journal of phone action records. */
	private val journal: Journal,
	/** Local states of phone actions, keyed by id. */
	private val local: StateFlow<Map<String, PhoneLocal>>,
) : PhoneActionHost {
	/**
	 * Keeps phone action records in shared preferences and publishes their local states.
	 */
	class Journal(context: Context) {
		private val sp = context.getSharedPreferences("phone-actions", Context.MODE_PRIVATE)
		/** Local states of all recorded actions, keyed by id. */
		val flow: MutableStateFlow<Map<String, PhoneLocal>> =
			MutableStateFlow(all().mapNotNull { (k, o) -> localOf(o)?.let { k to it } }.toMap())

		/**
		 * Only keys with the "a." prefix are records, and the prefix is stripped to give the id.
		 * Values that are not strings or not JSON objects are skipped silently.
		 */
		private fun all(): Map<String, JsonObject> = sp.all.mapNotNull { (k, v) ->
			if (!k.startsWith("a.")) return@mapNotNull null
			(v as? String)?.let { runCatching { hJson.parseToJsonElement(it).jsonObject }.getOrNull()?.let { k.removePrefix("a.") to it } }
		}.toMap()

		private fun localOf(o: JsonObject): PhoneLocal? {
			// A record without a known status gives null. It is then left out of the flow and
			// get(), and has() is false, but its asked, started and event fields stay readable.
			val st = PhoneActions.Status.of((o["status"] as? JsonPrimitive)?.content) ?: return null
			// An undo name matching no PhoneUndo entry reads as null.
			val undo = (o["undo"] as? JsonPrimitive)?.content?.let { n -> PhoneUndo.entries.find { it.name == n } }
			// Confirmed is true unless the stored value is exactly "false", so older records
			// without the field count as confirmed.
			return PhoneLocal(
				st, undo,
				(o["detail"] as? JsonPrimitive)?.content,
				(o["until"] as? JsonPrimitive)?.content?.toLongOrNull(),
				(o["confirmed"] as? JsonPrimitive)?.content != "false",
				(o["label"] as? JsonPrimitive)?.content,
			)
		}

		private fun publish() {
			flow.value = all().mapNotNull { (k, o) -> localOf(o)?.let { k to it } }.toMap()
		}

		/** Reports whether the requested local state exists. */
		fun has(id: String): Boolean = all()[id]?.let { localOf(it) } != null

		/** Reports whether the action has been asked about. */
		fun asked(id: String): Boolean = all()[id]?.get("asked") != null

		/** Reports whether execution has started for the id. */
		fun started(id: String): Boolean = all()[id]?.get("started") != null

		/** Marks the action as started. */
		fun markStarted(id: String) {
			write(
				id,
				LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap()).apply {
					this["started"] = JsonPrimitive(true)
					this["at"] = JsonPrimitive(System.currentTimeMillis())
				},
			)
		}

		/** Clears the started mark, if any. */
		fun unstart(id: String) {
			val o = all()[id] ?: return
			val next = LinkedHashMap<String, JsonElement>(o)
			if (next.remove("started") != null) write(id, next)
		}

		/** Returns the requested local state when present. */
		fun get(id: String): PhoneLocal? = all()[id]?.let { localOf(it) }

		/** Returns the stored event id, or null when none was saved. */
		fun event(id: String): Long? = (all()[id]?.get("event") as? JsonPrimitive)?.content?.toLongOrNull()

		private fun write(id: String, o: Map<String, JsonElement>) {
			// apply() updates the in-memory preferences at once, so the next all() sees this write
			// even before it reaches disk.
			sp.edit().putString("a.$id", JsonObject(o).toString()).apply()
		}

		/**
		 * Writes the local state of an action, with an optional pending send, and publishes it.
		 */
		fun put(id: String, l: PhoneLocal, send: Send? = null) {
			// This merges onto the existing record, so asked, why, started, event and any earlier
			// send survive.
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			o["status"] = JsonPrimitive(l.status.wire)
			if (l.undo != null) o["undo"] = JsonPrimitive(l.undo.name) else o.remove("undo")
			if (l.detail != null) o["detail"] = JsonPrimitive(l.detail) else o.remove("detail")
			if (l.until != null) o["until"] = JsonPrimitive(l.until) else o.remove("until")
			if (!l.confirmed) o["confirmed"] = JsonPrimitive(false) else o.remove("confirmed")
			if (l.label != null) o["label"] = JsonPrimitive(l.label) else o.remove("label")
			// Every write refreshes "at", which sets both the prune age and the unsent() order.
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			// The pending send is stored so it can be resent later; sent() removes it.
			if (send != null) o["send"] = JsonObject(
				mapOf("sid" to JsonPrimitive(send.sessionId), "text" to JsonPrimitive(send.text), "meta" to JsonObject(send.meta), "localId" to JsonPrimitive(send.localId)),
			)
			write(id, o)
			// Only put() and prune() publish. The other writers change no field that localOf
			// reads, so the flow stays current without it.
			publish()
		}

		/** Stores the id of the event tied to the action. */
		fun putEvent(id: String, eventId: Long) {
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			o["event"] = JsonPrimitive(eventId.toString())
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			write(id, o)
		}

		/** Reason stored with the request, or null if none. */
		fun why(id: String): String? = (all()[id]?.get("why") as? JsonPrimitive)?.content

		/** Returns true only when this transitions the state from unasked to asked. */
		fun markAsked(id: String, why: String? = null): Boolean {
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			// A second call returns false and keeps the first reason.
			if (o["asked"] != null) return false
			o["asked"] = JsonPrimitive(true)
			if (why != null) o["why"] = JsonPrimitive(why)
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			write(id, o)
			return true
		}

		/** Returns the pending sends, oldest first. */
		fun unsent(): List<Pair<String, Send>> = all().mapNotNull { (id, o) ->
			val s = o["send"] as? JsonObject ?: return@mapNotNull null
			// A missing or unreadable "at" counts as 0, so that send sorts first.
			val at = (o["at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
			Triple(id, at, Send(
				(s["sid"] as JsonPrimitive).content,
				(s["text"] as JsonPrimitive).content,
				(s["meta"] as? JsonObject) ?: emptyMap(),
				(s["localId"] as JsonPrimitive).content,
			))
		}.sortedBy { it.second }.map { it.first to it.third }

		/** Clears the pending send. */
		fun sent(id: String) {
			val o = all()[id] ?: return
			write(id, LinkedHashMap<String, JsonElement>(o).apply { remove("send") })
		}

		/** Removes records last written more than 48 hours before [now]. */
		fun prune(now: Long) {
			val e = sp.edit()
			for ((id, o) in all()) {
				val at = (o["at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
				// 48 * 3_600_000 = 172_800_000 ms. A record without "at" is always removed.
				if (now - at > 48 * 3_600_000L) e.remove("a.$id")
			}
			// All removals are committed in one edit.
			e.apply()
			publish()
		}

		data class Send(
			/** Session the text is sent to. */
			val sessionId: String,
			val text: String,
			val meta: Map<String, kotlinx.serialization.json.JsonElement>,
			val localId: String,
		)
	}
}
