/*
 * Outcome of a filter check: allow, or skip with a reason.
 */
package com.example.autocallbackapp.service

sealed class ValidationResult {
    data object Allow : ValidationResult()
    data class Skip(val reason: String) : ValidationResult()
}
