/*
 * Carries one appointment record with its status history, call details and bank information.
 */
package com.lorvonix.employee.network

/**
 * record and statusHistory have no defaults, so they must be passed, possibly as null.
 */
data class AppointmentSepDetailResponse(
    val success: Boolean,
    val record: AppointmentSepRecord?,
    val statusHistory: List<AppointmentStatusEntry>?,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
