package com.lorvonix.employee

/**
 * In-memory holder for the [Contact] that is about to be called.
 */
object CallSession {
    /**
     * Global and mutable; null means no call is pending.
     */
    var pendingContact: Contact? = null
}
