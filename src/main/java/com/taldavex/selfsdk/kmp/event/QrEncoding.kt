package com.taldavex.selfsdk.kmp.event

/**
 * How encodeQR draws the code: text of block characters, or an SVG document.
 */
enum class QrEncoding {
    /**
     * UNICODE draws with spaces and block characters; SVG output starts with "<svg".
     */
    UNICODE, SVG
}
