/*
 * Maps a list index to its friend's key through the given key function.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.Friend

class FriendsListItemKey(
    private val key: (Friend) -> Any,
    private val items: List<Friend>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
