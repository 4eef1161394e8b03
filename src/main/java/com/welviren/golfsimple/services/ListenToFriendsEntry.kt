/*
 * Holds the fields read from one friend-link document before its profile is fetched.
 */
package com.welviren.golfsimple.services

import com.welviren.golfsimple.FriendStatus

data class ListenToFriendsEntry(
    val friendUserId:  String,
    val status:        FriendStatus,
    val initiatedByMe: Boolean,
    val dateAdded:     Long,
)
