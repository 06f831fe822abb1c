/*
 * Reply for one appointment record, with its status history, last-call timing, call logs and bank
 * lists.
 */
package com.lorvonix.employee.network

/**
 * Callers must pass success, record and statusHistory, though record and statusHistory may be
 * null; every other field defaults to null.
 */
data class AppointmentEduDetailResponse(
    val success: Boolean,
    val record: AppointmentEduRecord?,
    val statusHistory: List<AppointmentStatusEntry>?,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    // Per-call log history
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
