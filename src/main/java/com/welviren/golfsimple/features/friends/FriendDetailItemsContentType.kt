package com.welviren.golfsimple.features.friends

// Maps a lazy list index to the content type of the item at that index.
class FriendDetailItemsContentType(
	private val contentType: (item: Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {
	/**
	 * Same index rule as the key lookup; a null content type is passed through unchanged.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
