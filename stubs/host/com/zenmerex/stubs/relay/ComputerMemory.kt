// Part of the computer stand-in (see ComputerStandIn.kt): the shared memory blocks a computer keeps, with their
// readers, open areas and own areas (zenmerex.memory.block*, zenmerex.memory.area*), and the engrams it was told
// (ComputerStandIn.learn: zenmerex.memory.connectome, .engram), and undoes a share (.edit). No memory engine: an area's members and a query's preview are empty.
package com.zenmerex.stubs.relay

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object ComputerMemory {
    /** Answers `zenmerex.memory.<verb>`, or null when it is not a block method. */
    fun answer(c: Computer, verb: String, p: JsonElement): JsonElement? {
        val blocks = c.state.getOrPut("zenmerex.memory.block") { linkedMapOf() }
        val areas = c.state.getOrPut("zenmerex.memory.area") { linkedMapOf() }
        val notFound = obj("ok" to false, "error" to "not_found")
        fun block(id: String?) = blocks[id ?: throw Refusal(400, "missing-id")] as? JsonObject
        fun areasOf(blockId: String) = (areas[blockId] as? JsonArray).orEmpty().map { it as JsonObject }
        val engrams = c.state.getOrPut("zenmerex.memory.engram") { linkedMapOf() }
        val edits = c.state.getOrPut("zenmerex.memory.edit") { linkedMapOf() } // shares that can be undone: edit id to the block and the copy's key
        fun areasReply(blockId: String) = obj("ok" to true, "areas" to areasOf(blockId), "lens" to obj("islands" to emptyList<Any>()))
        return when (verb) {
            "blocks" -> obj("ok" to true, "blocks" to blocks.values.map { b -> JsonObject((b as JsonObject) + ("own" to JsonArray(areasOf(b.text("id")!!).map { obj("id" to it.text("id"), "name" to it.text("name")) }))) })
            "block.create" -> {
                val name = p.text("name")?.trim().orEmpty()
                if (name.isEmpty()) return obj("ok" to false, "error" to "invalid")
                val b = obj("id" to "mb-" + randomId(6), "name" to name, "readers" to emptyList<Any>(), "entities" to 0)
                blocks[b.text("id")!!] = b
                obj("ok" to true, "block" to b)
            }
            "block.update" -> {
                val b = block(p.text("id")) ?: return notFound
                val access = (b.at("access") as? JsonObject).orEmpty().toMutableMap()
                (p.at("access") as? JsonObject)?.forEach { (k, v) ->
                    // Keys come as «machine/reader»; the block keeps reader names.
                    val name = k.substringAfterLast('/')
                    if (v is JsonNull) access.remove(name) else access[name] = (v.at("open") ?: JsonArray(emptyList()))
                }
                val next = JsonObject(b + listOfNotNull(
                    p.text("name")?.let { "name" to JsonPrimitive(it) },
                    p.at("readers")?.let { r -> "readers" to JsonArray((r as JsonArray).map { JsonPrimitive((it as JsonPrimitive).content.substringAfterLast('/')) }.distinct()) },
                    "access" to JsonObject(access),
                ))
                blocks[next.text("id")!!] = next
                obj("ok" to true, "block" to JsonObject(next + ("own" to JsonArray(areasOf(next.text("id")!!).map { obj("id" to it.text("id"), "name" to it.text("name")) })))) // with its own areas, as listed
            }
            "areas" -> areasReply(block(p.text("block"))?.text("id") ?: return notFound)
            "area.save" -> {
                val blockId = block(p.text("block"))?.text("id") ?: return notFound
                val name = p.text("name")?.trim()?.lowercase()?.replace(Regex("\\s+"), " ").orEmpty() // areas are kept by their plain name
                val id = p.text("id")
                val list = areasOf(blockId)
                if (name.isEmpty()) return obj("ok" to false, "error" to "invalid")
                if (list.any { it.text("name").equals(name, ignoreCase = true) && it.text("id") != id }) {
                    return obj("ok" to false, "error" to "name")
                }
                val area = obj("id" to (id ?: "ar-" + randomId(6)), "name" to name, "parts" to (p.at("parts") ?: JsonArray(emptyList())))
                areas[blockId] = JsonArray(if (id != null && list.any { it.text("id") == id }) list.map { if (it.text("id") == id) area else it } else list + area)
                areasReply(blockId)
            }
            "area.delete" -> {
                val blockId = block(p.text("block"))?.text("id") ?: return notFound
                areas[blockId] = JsonArray(areasOf(blockId).filter { it.text("id") != p.text("id") })
                areasReply(blockId)
            }
            "connectome" -> obj("ok" to true, "connectome" to obj("engrams" to engrams.values.filter { it.text("sphere") == p.text("key") }
                .map { e -> obj("id" to e.text("id"), "kind" to e.text("kind"), "name" to e.text("name"), "records" to e.list("records").size) }))
            "engram" -> { // an engram's card, its records 30 at a time from the cursor
                val e = engrams[p.text("id")] ?: return notFound
                val all = e.list("records")
                val from = (p.num("cursor") ?: 0L).toInt()
                obj("ok" to true, "card" to obj("id" to e.text("id"), "entityKind" to e.text("kind"), "name" to e.text("name"), "total" to all.size,
                    "records" to all.drop(from).take(30).mapIndexed { i, t -> obj("id" to "r${from + i}", "kind" to "fact", "text" to t) },
                    "next" to (from + 30).takeIf { it < all.size }))
            }
            "block.share" -> { // an engram of an assistant's sphere copied into the block; `check` asks what it needs first
                val e = engrams[p.text("id")] as? JsonObject ?: return notFound
                if (p.flag("check") == true) return obj("ok" to true, "needs" to emptyList<Any>())
                val b = block(p.text("block")) ?: return notFound
                val key = c.machine.id + "/block:" + b.text("id")
                engrams[key + "/" + e.text("id")] = JsonObject(e + ("sphere" to json(key)))
                blocks[b.text("id")!!] = JsonObject(b + ("entities" to json(engrams.values.count { it.text("sphere") == key })))
                val edit = "ed-" + randomId(6)
                edits[edit] = obj("block" to b.text("id"), "copy" to key + "/" + e.text("id"))
                obj("ok" to true, "edit" to obj("id" to edit, "summary" to "«${e.text("name")}» — в общей памяти"))
            }
            "edit" -> { // only `undo` of a share: its copy leaves the block; an edit is undone once
                if (p.text("op") != "undo") return null
                val e = edits.remove(p.text("id")) ?: return obj("ok" to false, "error" to "unchanged")
                val b = block(e.text("block")) ?: return notFound
                engrams.remove(e.text("copy"))
                blocks[b.text("id")!!] = JsonObject(b + ("entities" to json(engrams.values.count { it.text("sphere") == c.machine.id + "/block:" + b.text("id") })))
                obj("ok" to true, "edit" to obj("id" to p.text("id"), "summary" to "отменено"))
            }
            "area.members", "area.light" -> obj("ok" to true, "engrams" to emptyList<Any>())
            "area.preview" -> obj("ok" to false, "error" to "no_meaning")
            else -> null
        }
    }
}
