/*
 * Describes one page of appointment records, plus the option lists offered for each filter.
 */
package com.lorvonix.employee.network

/**
 * Only success must be given; every other field defaults to null.
 */
data class AppointmentSenpListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<AppointmentSenpRecord>? = null,
    val vintageYearOptions: List<FilterOption>? = null,
    val grossTurnoverOptions: List<FilterOption>? = null,
    val industryOptions: List<FilterOption>? = null,
    val companyTypeOptions: List<FilterOption>? = null,
    val segmentTypeOptions: List<FilterOption>? = null,
    val callingStatusOptions: List<FilterOption>? = null,
    val message: String? = null
)
