package com.lorvonix.employee.network

/**
 * Paginated list of Files/NRI records together with the bank, product and
 * status filter options.
 */
data class FilesNriListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<FilesNriRecord>? = null,
    val bankOptions: List<FilterOption>? = null,
    val productOptions: List<FilterOption>? = null,
    val statusOptions: List<FilterOption>? = null,
    val message: String? = null
)
