/*
 * Content-type function that ignores its item and always returns null.
 */
package com.welviren.golfsimple.features.friends

object FriendsListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
