package com.taldavex.selfsdk.kmp

/**
 * Platforms a shared Kotlin module can target; Android code reports ANDROID.
 */
enum class KotlinPlatform {
    ANDROID, IOS, JVM, JS, Native
}
