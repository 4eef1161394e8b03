package com.welviren.golfsimple.features.friends

// Maps a lazy list index to the key of the item at that index.
class FriendDetailItemsKey(
	private val key: (item: Any) -> Any,
	private val items: List<Any>,
) : (Int) -> Any? {
	/**
	 * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any? = key(items[index])
}
