package com.taldavex.selfsdk.kmp

// Kotlin 플랫폼 정적 구분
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
