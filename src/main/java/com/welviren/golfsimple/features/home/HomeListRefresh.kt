package com.welviren.golfsimple.features.home

import androidx.compose.runtime.MutableState

import com.welviren.golfsimple.services.AppDataStore

internal suspend fun refreshHomeList(
    store: AppDataStore,
    isRefreshing: MutableState<Boolean>,
) {
    // The flag is true while refreshFromFirebase suspends and false once it returns, throws or is
    // cancelled.
    isRefreshing.value = true
    try {
        store.refreshFromFirebase()
    } finally {
        isRefreshing.value = false
    }
}
