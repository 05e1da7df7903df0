package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.Json

/**
 * The app's one JSON instance for what it stores, signs and sends: strict parsing (no lenient
 * quotes or comments), keys that the relay adds and this build doesn't know are skipped.
 */
val HJson: Json = Json { ignoreUnknownKeys = true }

/** [HJson] under the names that other callers write. */
@get:JvmName("hJsonAlias")
val hJson: Json get() = HJson

@JvmName("hJsonGetter")
fun getHJson(): Json = HJson
