package com.taldavex.selfsdk.kmp

/**
 * Fixed at ANDROID because this file is the Android actual.
 */
actual val currentPlatform: KotlinPlatform = KotlinPlatform.ANDROID

/**
 * Includes the device API level, for example "Android 34".
 */
actual fun getPlatformName(): String {
    return "Android ${android.os.Build.VERSION.SDK_INT}"
}
