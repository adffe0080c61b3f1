package com.taldavex.selfsdk.kmp

import android.os.Build

internal actual val currentPlatform: KotlinPlatform = KotlinPlatform.ANDROID

/**
 * The getter runs on every read; API level 34 gives "Android 34".
 */
internal actual val platformName: String
    get() = "Android ${Build.VERSION.SDK_INT}"
