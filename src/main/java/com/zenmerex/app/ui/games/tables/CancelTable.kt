/*
 * Cancels the table with the given id by passing it to TablePlay.cancel.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun cancelTable(client: HappierClient, id: String) { TablePlay.cancel(client, id) }
