package com.lorvonix.employee.network

/** Calling history entry. */
data class CallingHistoryEntry(
    val createdAt: String?,
    val callBackDate: String?,
    val status: String?,
    val subStatus: String?,
    val loanType: String?,
    val bankName: String?,
    val createdBy: String?
)
