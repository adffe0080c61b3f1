package com.taldavex.selfsdk.kmp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The only Robolectric test: every other test loads the native library, which one JVM can
// load in one class loader only.
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @Test
    fun reportsAndroidWithItsApiLevel() {
        // getPlatformName() gives "Android" followed by the API level of the SDK that the runner
        // emulates.
        assertEquals("Android 35", getPlatformName())
        assertEquals(KotlinPlatform.ANDROID, currentPlatform)
    }
}
