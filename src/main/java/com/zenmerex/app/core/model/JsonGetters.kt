package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The reads of Json.kt in the getter forms that callers also write: x.getStr() and getStr(x).
// The plain forms carry their own JVM names, as each would clash with its receiver form.

fun JsonElement?.getStr(): String? = str
fun JsonElement?.getLong(): Long? = long
fun JsonElement?.getBool(): Boolean? = bool
fun JsonElement?.getArr(): JsonArray? = arr
fun JsonElement?.getObj(): JsonObject? = obj

@JvmName("at") fun get(e: JsonElement?, key: String): JsonElement? = e[key]
@JvmName("strOf") fun getStr(e: JsonElement?): String? = e.str
@JvmName("strAnyOf") fun getStrAny(e: JsonElement?): String? = e.strAny
@JvmName("longOf") fun getLong(e: JsonElement?): Long? = e.long
@JvmName("boolOf") fun getBool(e: JsonElement?): Boolean? = e.bool
@JvmName("arrOf") fun getArr(e: JsonElement?): JsonArray? = e.arr
@JvmName("objOf") fun getObj(e: JsonElement?): JsonObject? = e.obj
