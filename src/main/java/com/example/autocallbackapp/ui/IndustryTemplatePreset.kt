/*
 * Bundles a labelled set of template texts for incoming, outgoing and missed calls.
 */
package com.example.autocallbackapp.ui

internal data class IndustryTemplatePreset(
  val label: String,
  val incoming: String,
  val outgoing: String,
  val missed: String
)
