/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.example.autocallbackapp.ui

/** Default per-item function that yields no value. */
object TemplateLibraryDefaultKey : (Any?) -> Nothing? {
    public override fun invoke(
        item: Any?
    ): Nothing? = null
}
