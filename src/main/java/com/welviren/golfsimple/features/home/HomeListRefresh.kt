package com.welviren.golfsimple.features.home

import androidx.compose.runtime.MutableState

import com.welviren.golfsimple.services.AppDataStore

internal suspend fun refreshHomeList(
    store: AppDataStore,
    isRefreshing: MutableState<Boolean>,
) {
    // The flag is true while refreshFromFirebase suspends and false once it returns.
    isRefreshing.value = true
    store.refreshFromFirebase()
    isRefreshing.value = false
}
