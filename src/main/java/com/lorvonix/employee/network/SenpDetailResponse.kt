/*
 * Carries one SenpRecord with its option lists, last-call timing, history and call logs; every
 * field except success is nullable.
 */
package com.lorvonix.employee.network

/**
 * Message, bankAccounts and relationBanks default to null, so callers may omit them; all other
 * fields must be passed explicitly.
 */
data class SenpDetailResponse(
    val success: Boolean,
    val record: SenpRecord?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val callingSubStatusOptions: List<CallingStatusOption>?,
    val callingTypeLoanOptions: List<CallingTypeLoanOption>?,
    val callingBankOptions: List<CallingBankOption>?,
    val lastCallDurationSeconds: Int?,
    val lastCallAt: String?,
    val callingHistory: List<CallingHistoryEntry>?,
    val callLogs: List<CallLogEntry>?,
    val message: String? = null,
    val bankAccounts:   List<BankAccountDetail>? = null,
    val relationBanks:  List<RelationBankDetail>? = null
)
