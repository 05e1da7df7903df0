/*
 * Sends the "leave" friend move for the given table through TablePlay.friendMove.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun leaveTableFriend(client: HappierClient, table: TableItem) { TablePlay.friendMove(client, table, "leave") }
