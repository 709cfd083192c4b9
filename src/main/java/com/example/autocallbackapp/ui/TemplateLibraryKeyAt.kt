/*
 * Turns a lazy-list index into an item key by looking up that entry in items and passing it to
 * key.
 */
package com.example.autocallbackapp.ui

import com.example.autocallbackapp.service.HubTemplateItem

/** key for items: takes the entry at the index and hands it to the key function. */
class TemplateLibraryKeyAt(
    private val key: (HubTemplateItem) -> Any?,
    private val items: List<HubTemplateItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
