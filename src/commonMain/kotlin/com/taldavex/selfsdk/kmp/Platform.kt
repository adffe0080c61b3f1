package com.taldavex.selfsdk.kmp

/**
 * The platform that this build targets; each target supplies its own actual.
 */
expect val currentPlatform: KotlinPlatform

internal expect val platformName: String

/**
 * Each target supplies this too; it is public, unlike platformName.
 */
expect fun getPlatformName(): String
