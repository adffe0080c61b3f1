/*
 * Supplies the Android actual declarations: a fixed platform constant and two names built from the
 * device's SDK level.
 */
package com.taldavex.selfsdk.kmp

import android.os.Build

actual val currentPlatform: KotlinPlatform = KotlinPlatform.ANDROID

internal actual val platformName: String
    @JvmName("platformName") get() = "Android ${Build.VERSION.SDK_INT}"

/**
 * Builds the same text as platformName; for example, SDK level 34 gives "Android 34".
 */
actual fun getPlatformName(): String {
    return "Android ${Build.VERSION.SDK_INT}"
}
