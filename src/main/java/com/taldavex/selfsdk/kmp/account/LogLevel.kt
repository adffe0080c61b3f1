package com.taldavex.selfsdk.kmp.account

/**
 * How much the native library logs, from errors only to everything.
 */
enum class LogLevel {
    /**
     * Declared from least to most output; reordering changes each ordinal.
     */
    ERROR, WARN, INFO, DEBUG, TRACE
}
