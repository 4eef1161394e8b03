/*
 * Adapts a per-friend content-type function into the index-based form lazy list items take.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.Friend

class FriendsListItemContentType(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
