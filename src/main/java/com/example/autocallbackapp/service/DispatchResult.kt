package com.example.autocallbackapp.service

/** Outcome of one MmsEngine dispatch; errorMessage is null when no failure carried a message. */
data class DispatchResult(val success: Boolean, val errorMessage: String? = null)
