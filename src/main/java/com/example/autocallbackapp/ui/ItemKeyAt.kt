/*
 * Turns a per-item key function into a per-index one; indices outside the list throw from the list
 * lookup.
 */
package com.example.autocallbackapp.ui

/**
 * Maps a list index to the [key] of the item at that index in [items].
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
