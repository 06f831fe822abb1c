package com.lorvonix.employee.network

/** A single call log record. */
data class CallLogEntry(
    val contactNumber: String?,
    val direction: String?,
    val durationSeconds: Int?,
    val createdAt: String?
)
