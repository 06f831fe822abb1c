/*
 * Carries the result of one education-record detail request: the record, option lists for calling
 * status, sub-status, loan type and bank, the last call's timing, call history and logs. Every
 * field except success may be null.
 */
package com.lorvonix.employee.network

data class EduDetailResponse(
    val success: Boolean,
    val record: EduRecord?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val callingSubStatusOptions: List<CallingStatusOption>?,
    val callingTypeLoanOptions: List<CallingTypeLoanOption>?,
    val callingBankOptions: List<CallingBankOption>?,
    val lastCallDurationSeconds: Int?,
    val lastCallAt: String?,
    val callingHistory: List<CallingHistoryEntry>?,
    val callLogs: List<CallLogEntry>?,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
