/*
 * Pairs an installed app's package name with its display label.
 */
package com.example.autocallbackapp.ui

internal data class InstalledAppItem(
  val packageName: String,
  val label: String
)
