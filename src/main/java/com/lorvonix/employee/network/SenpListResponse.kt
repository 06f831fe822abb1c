/*
 * Carries one page of SenpRecord entries with page counts, calling status options and several
 * FilterOption lists.
 */
package com.lorvonix.employee.network

/**
 * Only success is non-null; the five FilterOption lists and message default to null when omitted.
 */
data class SenpListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<SenpRecord>?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val vintageYearOptions: List<FilterOption>? = null,
    val grossTurnoverOptions: List<FilterOption>? = null,
    val industryOptions: List<FilterOption>? = null,
    val companyTypeOptions: List<FilterOption>? = null,
    val segmentTypeOptions: List<FilterOption>? = null,
    val message: String? = null
)
