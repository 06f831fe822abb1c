/*
 * Carries one page of FilesSalRecord entries with paging counts, bank, product and status filter
 * options, and an optional message.
 */
package com.lorvonix.employee.network

/**
 * Every field except success defaults to null, so callers must null-check anything that can be
 * absent.
 */
data class FilesSalListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<FilesSalRecord>? = null,
    val bankOptions: List<FilterOption>? = null,
    val productOptions: List<FilterOption>? = null,
    val statusOptions: List<FilterOption>? = null,
    val message: String? = null,
)
