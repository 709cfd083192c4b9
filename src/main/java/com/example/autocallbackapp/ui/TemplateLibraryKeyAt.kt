/*
 * Turns a lazy-list index into an item key by looking up that entry in items and passing it to
 * key.
 */
package com.example.autocallbackapp.ui

import com.example.autocallbackapp.service.HubTemplateItem

/** items 的 key：按索引取条目并交给 key 函数。 */
class TemplateLibraryKeyAt(
    private val key: (HubTemplateItem) -> Any?,
    private val items: List<HubTemplateItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
