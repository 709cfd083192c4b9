/*
 * Adapts a per-item content-type function to list indices, looking each item up in the fixed list;
 * out-of-range indices throw.
 */
package com.example.autocallbackapp.ui

/**
 * Maps a list index to the [contentType] of the item at that index in [items].
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
