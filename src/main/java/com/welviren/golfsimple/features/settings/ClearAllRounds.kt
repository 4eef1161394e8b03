/*
 * Forwards clearing of all rounds straight to the given AppDataStore.
 */
package com.welviren.golfsimple.features.settings

import com.welviren.golfsimple.services.AppDataStore

suspend fun clearAllRounds(store: AppDataStore) {
    store.clearAllRounds()
}
