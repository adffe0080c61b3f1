package com.taldavex.selfsdk.kmp.identity

/**
 * The kind of change that an operation makes to a key of a document.
 */
enum class Action {
    /**
     * REVOKE ends a key from a given time, which the action's from() reports.
     */
    GRANT, MODIFY, REVOKE, RECOVER, DEACTIVATE
}
