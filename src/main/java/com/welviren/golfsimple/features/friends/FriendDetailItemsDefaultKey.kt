package com.welviren.golfsimple.features.friends

// Default per-item lambda for the lazy list: yields null for any item.
object FriendDetailItemsDefaultKey : (Any?) -> Any? {
	/**
	 * One shared stateless instance; every item gets the same null result.
	 */
	override fun invoke(item: Any?): Nothing? = null
}
