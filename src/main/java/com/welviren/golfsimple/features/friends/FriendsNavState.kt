package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound

// ── Navigation + UI state ─────────────────────────────────────────────────────

/**
 * Sub-screens the Friends section can navigate within.
 *
 * [Main]               — the friends list
 * [Profile]            — a friend's rounds
 * [FriendRound]        — read-only view of a friend's round
 * [Comparative]        — your round vs a friend's round
 */
internal sealed class FriendsNavState {

    /**
     * One shared instance, because the friends list needs no arguments.
     */
    object Main : FriendsNavState()

    /**
     * Data classes compare by value, so two states built from equal friends or rounds are equal.
     */
    data class Profile(val friend: Friend) : FriendsNavState()

    /** Read-only view of a friend's round. */
    data class FriendRound(
        val round:      GolfRound,
        val friendName: String,
    ) : FriendsNavState()

    data class Comparative(
        val myRound:     GolfRound,
        val friendRound: GolfRound,
        val myLabel:     String,
        val friendName:  String,
        val courseName:  String,
    ) : FriendsNavState()
}
