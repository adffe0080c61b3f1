package com.taldavex.selfsdk.kmp.message

/**
 * How a presentation detail parameter compares a claim with its value.
 */
enum class ComparisonOperator {
    /**
     * Tests pass the compared value as a string, for example "17".
     */
    EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS
}
