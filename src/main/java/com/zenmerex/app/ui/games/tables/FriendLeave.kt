/*
 * Leaves the given table by sending the "leave" friend move through TablePlay.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun friendLeave(client: HappierClient, table: TableItem) { TablePlay.friendMove(client, table, "leave") }
