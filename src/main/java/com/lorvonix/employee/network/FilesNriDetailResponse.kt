package com.lorvonix.employee.network

/**
 * Full-detail response for a single Files/NRI record: the record itself, its
 * status history, call information, bank accounts and relation banks.
 */
data class FilesNriDetailResponse(
    val success: Boolean,
    val record: FilesNriRecord? = null,
    val statusHistory: List<FileStatusEntry>? = null,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null
)
