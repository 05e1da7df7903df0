/*
 * Holds an argument list and environment variables for one command.
 */
package com.zenmerex.app.phonenode

data class NodeCommand(val argv: List<String>, val env: Map<String, String>)
