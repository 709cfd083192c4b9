/*
 * Holds one template with its type, category, title, body and an imageUrl that defaults to empty.
 */
package com.example.autocallbackapp.service

data class HubTemplateItem(
    val id: String,
    val type: String,
    val category: String,
    val title: String,
    val body: String,
    val imageUrl: String = ""
)
