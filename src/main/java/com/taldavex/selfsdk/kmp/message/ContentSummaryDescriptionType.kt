package com.taldavex.selfsdk.kmp.message

/**
 * Names the accessor of a ContentSummaryDescription that holds its value.
 */
enum class ContentSummaryDescriptionType {
    /**
     * Accessors for other types return null, as chatReference() does for CHAT_MESSAGE.
     */
    CHAT_MESSAGE, CHAT_REFERENCE, CHAT_ATTACHMENT, CREDENTIAL, PRESENTATION, ASSET, SIGNATURE
}
