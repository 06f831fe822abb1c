/*
 * Describes one page of SalRecord entries, with paging counts and option lists for filters and
 * calling status.
 */
package com.lorvonix.employee.network

/**
 * Only success is non-null, so readers must handle absent values; the five filter option lists and
 * message default to null when not passed.
 */
data class SalListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<SalRecord>?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val grossSalaryOptions: List<FilterOption>? = null,
    val netSalaryOptions: List<FilterOption>? = null,
    val companyTypeOptions: List<FilterOption>? = null,
    val salaryPaymentTypeOptions: List<FilterOption>? = null,
    val salaryDesignationOptions: List<FilterOption>? = null,
    val message: String? = null
)
