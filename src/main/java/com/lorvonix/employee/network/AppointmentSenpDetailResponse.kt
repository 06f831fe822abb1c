/*
 * Carries one AppointmentSenpRecord with its status history, call logs, last-call details and bank
 * account lists.
 */
package com.lorvonix.employee.network

/**
 * Every field except success defaults to null, so Kotlin callers can omit any of them.
 */
data class AppointmentSenpDetailResponse(
    val success: Boolean,
    val record: AppointmentSenpRecord? = null,
    val statusHistory: List<AppointmentStatusEntry>? = null,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null,
)
