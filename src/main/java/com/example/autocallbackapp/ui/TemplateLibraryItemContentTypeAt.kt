/*
 * Turns a per-item content-type function into a per-index one, and a null result passes through
 * unchanged.
 */
package com.example.autocallbackapp.ui

/** Maps a list index to the content type of the item at that index. */
class TemplateLibraryItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    public override fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
