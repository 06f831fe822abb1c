/*
 * Bundles one FilesSenpRecord with its status history, last call time and duration, call logs,
 * bank accounts and relation banks.
 */
package com.lorvonix.employee.network

/**
 * Only success must be supplied, because every other field defaults to null.
 */
data class FilesSenpDetailResponse(
    val success: Boolean,
    val record: FilesSenpRecord? = null,
    val statusHistory: List<FileStatusEntry>? = null,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
