/*
 * Deletes a badge category on the server, passing only the category's id to the client's delete
 * call.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

// Удаляет категорию значков на сервере.
internal suspend fun deleteBadgeCategory(client: HappierClient, category: Premium.Category) {
    client.deleteBadgeCategory(category.id)
}
