package com.taldavex.selfsdk.kmp.message

/**
 * How a request was answered.
 */
enum class ResponseStatus {
    /**
     * Failure values still arrive inside a response that decodes successfully.
     */
    OK, ACCEPTED, CREATED, BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, NOT_ACCEPTABLE, CONFLICT
}
