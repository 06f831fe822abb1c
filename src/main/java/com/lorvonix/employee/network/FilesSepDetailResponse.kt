/*
 * Matches the FilesSenpDetailResponse shape field for field, but carries a FilesSepRecord in place
 * of a FilesSenpRecord.
 */
package com.lorvonix.employee.network

/**
 * Nullable fields default to null, so only success must be supplied.
 */
data class FilesSepDetailResponse(
    val success: Boolean,
    val record: FilesSepRecord? = null,
    val statusHistory: List<FileStatusEntry>? = null,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
