/*
 * Returns null for any item, so every entry gets the same contentType.
 */
package com.example.autocallbackapp.ui

/** Default contentType function for items; always returns null. */
object TemplateLibraryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
