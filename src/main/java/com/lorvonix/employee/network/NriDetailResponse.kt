/*
 * Bundles one NriRecord with lists of calling status, sub-status, loan-type and bank options, the
 * last call's duration and time, call logs, and bank and relation-bank details.
 */
package com.lorvonix.employee.network

data class NriDetailResponse(
    val success: Boolean,
    val record: NriRecord?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val callingSubStatusOptions: List<CallingStatusOption>?,
    val callingTypeLoanOptions: List<CallingTypeLoanOption>? = null,
    val callingBankOptions: List<CallingBankOption>? = null,
    val lastCallDurationSeconds: Int?,
    val lastCallAt: String?,
    val callLogs: List<CallLogEntry>?,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
