/*
 * Four choices for filtering logs: ALL, or a single outcome.
 */
package com.example.autocallbackapp.ui

enum class LogFilter { ALL, SUCCESS, FAILED, SKIPPED }
