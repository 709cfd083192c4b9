/*
 * Holds a template list outcome; categories and items default to empty lists and message to an
 * empty string.
 */
package com.example.autocallbackapp.service

data class HubTemplateListResult(
    val success: Boolean,
    val categories: List<String> = emptyList(),
    val items: List<HubTemplateItem> = emptyList(),
    val message: String = ""
)
