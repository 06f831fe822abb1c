/*
 * Partner detail reply: a success flag with an optional record, calling history and message, each
 * null when absent.
 */
package com.lorvonix.employee.network

data class PartnerDetailResponse(
    val success: Boolean,
    val record: PartnerDetailRecord? = null,
    val callingHistory: List<PartnerCallingHistoryEntry>? = null,
    val message: String? = null
)
