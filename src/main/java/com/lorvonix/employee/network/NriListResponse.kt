/*
 * Holds one page of records with page counts, filter options, a success flag and a message.
 */
package com.lorvonix.employee.network

/**
 * Of the three option lists, only callingStatusOptions has no default, so every construction must
 * pass it.
 */
data class NriListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<NriRecord>?,
    val callingStatusOptions: List<FilterOption>?,
    val countryOptions: List<FilterOption>? = null,
    val grossSalaryOptions: List<FilterOption>? = null,
    val message: String? = null
)
