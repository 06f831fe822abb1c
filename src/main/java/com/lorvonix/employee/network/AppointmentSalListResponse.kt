/*
 * Holds one page of a list result: AppointmentSalRecord entries, paging counts and six
 * FilterOption lists.
 */
package com.lorvonix.employee.network

/**
 * Only success is non-null, so callers must handle absent pages, counts, records and option lists.
 */
data class AppointmentSalListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<AppointmentSalRecord>?,
    val grossOptions: List<FilterOption>?,
    val netOptions: List<FilterOption>?,
    val callingStatusOptions: List<FilterOption>?,
    val companyTypeOptions: List<FilterOption>?,
    val salaryPaymentOptions: List<FilterOption>?,
    val salaryDesignationOptions: List<FilterOption>?,
    val message: String? = null,
)
