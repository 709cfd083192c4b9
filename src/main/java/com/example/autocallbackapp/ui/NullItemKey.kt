/*
 * Ignores its argument entirely, so every item maps to the same null.
 */
package com.example.autocallbackapp.ui

/**
 * Item function that yields null for every list item.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
