/*
 * Returns null for any item, so every entry gets the same contentType.
 */
package com.example.autocallbackapp.ui

/** items 的默认 contentType lambda，始终返回 null。 */
object TemplateLibraryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
