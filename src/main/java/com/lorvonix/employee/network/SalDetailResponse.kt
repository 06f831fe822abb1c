/*
 * Carries one detail reply: whether it succeeded, the record, the option lists its calling status
 * is picked from, the last call with its history and logs, and the customer's bank details.
 */
package com.lorvonix.employee.network

data class SalDetailResponse(
    val success: Boolean,
    val record: SalRecord?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val callingSubStatusOptions: List<CallingStatusOption>?,
    val callingTypeLoanOptions: List<CallingTypeLoanOption>? = null,
    val callingBankOptions: List<CallingBankOption>? = null,
    val lastCallDurationSeconds: Int?,
    val lastCallAt: String?,
    val callingHistory: List<CallingHistoryEntry>?,
    val callLogs: List<CallLogEntry>?,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
