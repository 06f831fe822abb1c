/*
 * Carries one page of FilesSepRecord entries with bank, product and status filter options; every
 * field except success defaults to null.
 */
package com.lorvonix.employee.network

data class FilesSepListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<FilesSepRecord>? = null,
    val bankOptions: List<FilterOption>? = null,
    val productOptions: List<FilterOption>? = null,
    val statusOptions: List<FilterOption>? = null,
    val message: String? = null
)
