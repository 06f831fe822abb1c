/*
 * Carries one page of SepRecord results with paging counts, calling status options and filter
 * option lists.
 */
package com.lorvonix.employee.network

/**
 * Only success is non-null, so page, totalPages, totalRows and every list may be absent.
 */
data class SepListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<SepRecord>?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val doctorQualificationOptions: List<FilterOption>? = null,
    val doctorYearPassOptions: List<FilterOption>? = null,
    val doctorSpecialisationOptions: List<FilterOption>? = null,
    val caYearPassOptions: List<FilterOption>? = null,
    val message: String? = null
)
