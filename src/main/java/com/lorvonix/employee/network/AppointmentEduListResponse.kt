/*
 * Paged reply of appointment records, with page counters and option lists for calling status,
 * institute, students and company type.
 */
package com.lorvonix.employee.network

/**
 * Callers must pass success and records; the page counters, option lists and message default to
 * null.
 */
data class AppointmentEduListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<AppointmentEduRecord>?,
    val callingStatusOptions: List<FilterOption>? = null,
    val instituteOptions: List<FilterOption>? = null,
    val studentsOptions: List<FilterOption>? = null,
    val companyTypeOptions: List<FilterOption>? = null,
    val message: String? = null
)
