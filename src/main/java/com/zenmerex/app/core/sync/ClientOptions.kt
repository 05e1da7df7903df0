/*
 * Holds client settings for resume policy and where uploads go, each with a default.
 */
package com.zenmerex.app.core.sync

data class ClientOptions(
    val resumePolicy: String = "online_only",
    val uploadLocation: String = "workspace",
    val uploadDir: String = ".happier/uploads",
)
