/*
 * Shows one row of a lazy friends list, taking the friend at the given index from items and
 * wrapping it in a swipe box. A swipe from end to start removes the friend through the store. The
 * row type depends on selectedTab and on who started the request, and the accept and decline
 * actions also call the store.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.services.AppDataStore

class FriendsListItemContent(
    private val items: List<Friend>,
    private val store: AppDataStore,
    private val isSubscribed: Boolean,
    private val onOpenProfile: (Friend) -> Unit,
    private val selectedTab: MutableState<Int>
) : @Composable (LazyItemScope, Int) -> Unit {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        val swipeState = rememberSwipeToDismissBoxState(
            confirmValueChange = {
                if (it == SwipeToDismissBoxValue.EndToStart) {
                    store.removeFriend(friend.id)
                    true
                } else false
            }
        )
        SwipeToDismissBox(
            state = swipeState,
            backgroundContent = FriendsTabSlots.swipeToRemoveBackground,
            enableDismissFromStartToEnd = false,
            content = {
                // Tab 1 shows friend requests: incoming ones can be accepted or declined
                when {
                    selectedTab.value == 1 && !friend.initiatedByMe -> {
                        PendingFriendRow(
                            friend,
                            { store.acceptFriendRequest(friend.id) },
                            { store.removeFriend(friend.id) }
                        )
                    }
                    selectedTab.value == 1 -> OutgoingRequestRow(friend)
                    else -> FriendRow(
                        friend,
                        isSubscribed,
                        { onOpenProfile(friend) }
                    )
                }
            }
        )
    }
}
