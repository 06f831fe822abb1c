package com.lorvonix.employee.network

// ── FILES EDU LIST ────────────────────────────────────────────────────────────
data class FilesEduListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<FilesEduRecord>? = null,
    val bankOptions: List<FilterOption>? = null,
    val productOptions: List<FilterOption>? = null,
    val statusOptions: List<FilterOption>? = null,
    val message: String? = null,
)
