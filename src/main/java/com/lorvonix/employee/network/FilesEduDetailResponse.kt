package com.lorvonix.employee.network

// ── FILES EDU DETAIL ──────────────────────────────────────────────────────────
data class FilesEduDetailResponse(
    val success: Boolean,
    val record: FilesEduRecord? = null,
    val statusHistory: List<FileStatusEntry>? = null,
    val lastCallDurationSeconds: Int? = null,
    val lastCallAt: String? = null,
    val callLogs: List<CallLogEntry>? = null,
    val message: String? = null,
    val bankAccounts: List<BankAccountDetail>? = null,
    val relationBanks: List<RelationBankDetail>? = null,
)
