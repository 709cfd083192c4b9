/*
 * Turns a lazy-list index into a content type by looking up that entry in items and passing it to
 * contentType.
 */
package com.example.autocallbackapp.ui

import com.example.autocallbackapp.service.HubTemplateItem

/** items 的 contentType：按索引取条目并交给 contentType 函数。 */
class TemplateLibraryContentTypeAt(
    private val contentType: (HubTemplateItem) -> Any?,
    private val items: List<HubTemplateItem>,
) : (Int) -> Any? {
    /**
     * An index outside items makes this throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
