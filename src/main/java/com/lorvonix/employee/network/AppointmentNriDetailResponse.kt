/*
 * Carries one appointment record's detail reply: the record, status history, call data and bank
 * details; only success is non-nullable.
 */
package com.lorvonix.employee.network

data class AppointmentNriDetailResponse(
    val success: Boolean,
    val record: AppointmentNriRecord?,
    val statusHistory: List<AppointmentStatusEntry>?,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null,
)
