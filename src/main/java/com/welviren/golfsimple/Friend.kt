/*
 * Friend record holding a code, city, optional handicap, a creation-time timestamp by default, and
 * a request status.
 */
package com.welviren.golfsimple

data class Friend(
    val id: String,
    val name: String,
    val friendCode: String,
    val city: String,
    val handicapIndex: Double? = null,
    val dateAdded: Long = System.currentTimeMillis(),
    val status: FriendStatus = FriendStatus.ACCEPTED,
    val initiatedByMe: Boolean = false
)
