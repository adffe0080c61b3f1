package com.taldavex.selfsdk.kmp

// Kotlin 플랫폼 정적 구분
/**
 * Platforms a shared Kotlin module can target; Android code reports ANDROID.
 */
enum class KotlinPlatform {
    /**
     * Each target's currentPlatform reports one value, e.g. Android reports ANDROID.
     */
    ANDROID,
    IOS,
    JVM,
    JS,
    Native
}
