/*
 * Turns a per-item key function into a per-index one, and an index outside items throws.
 */
package com.example.autocallbackapp.ui

/** Maps a list index to the key of the item at that index. */
class TemplateLibraryItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    public override fun invoke(
        index: Int
    ): Any = key(items[index])
}
