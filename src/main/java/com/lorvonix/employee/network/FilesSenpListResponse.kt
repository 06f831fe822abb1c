/*
 * Holds a page of FilesSenpRecord rows with paging counts and bank, product and status filter
 * options.
 */
package com.lorvonix.employee.network

/**
 * Only success is required, because the other fields default to null.
 */
data class FilesSenpListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<FilesSenpRecord>? = null,
    val bankOptions: List<FilterOption>? = null,
    val productOptions: List<FilterOption>? = null,
    val statusOptions: List<FilterOption>? = null,
    val message: String? = null
)
