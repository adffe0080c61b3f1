/*
 * Flags an anonymous message can carry; only TARGET_SANDBOX exists.
 */
package com.taldavex.selfsdk.kmp.event

enum class Flag {
    TARGET_SANDBOX
}
