/*
 * Bundles a success flag with an optional record, history, call and bank data.
 */
package com.lorvonix.employee.network

/**
 * Callers must pass success, record and statusHistory; others default to null.
 */
data class AppointmentSalDetailResponse(
    val success: Boolean,
    val record: AppointmentSalRecord?,
    val statusHistory: List<AppointmentStatusEntry>?,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null,
)
