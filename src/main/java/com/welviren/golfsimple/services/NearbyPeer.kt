/*
 * Holds a nearby player's profile as received over Nearby Connections; toFriend copies every field
 * into a Friend whose status is PENDING.
 */
package com.welviren.golfsimple.services

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.FriendStatus

data class NearbyPeer(
    val id: String,
    val name: String,
    val friendCode: String,
    val city: String = "",
    val handicapIndex: Double? = null
) {
    fun toFriend() = Friend(
        id = id, name = name, friendCode = friendCode,
        city = city, handicapIndex = handicapIndex,
        status = FriendStatus.PENDING
    )
}
