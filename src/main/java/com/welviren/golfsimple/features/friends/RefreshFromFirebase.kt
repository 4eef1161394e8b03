/*
 * Exposes the store's Firebase refresh as one suspend call object.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.services.AppDataStore

class RefreshFromFirebase(
    private val store: AppDataStore
) {
    suspend operator fun invoke() {
        store.refreshFromFirebase()
    }
}
