/*
 * Turns a lazy-list index into a content type by looking up that entry in items and passing it to
 * contentType.
 */
package com.example.autocallbackapp.ui

import com.example.autocallbackapp.service.HubTemplateItem

/** contentType for items: takes the entry at the index and hands it to the contentType function. */
class TemplateLibraryContentTypeAt(
    private val contentType: (HubTemplateItem) -> Any?,
    private val items: List<HubTemplateItem>,
) : (Int) -> Any? {
    /**
     * An index outside items makes this throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
