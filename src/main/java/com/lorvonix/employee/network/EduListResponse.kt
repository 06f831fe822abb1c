/*
 * Carries one page of education records with page counts and option lists for calling status,
 * institute, students and company type filters.
 */
package com.lorvonix.employee.network

data class EduListResponse(
    val success: Boolean,
    val page: Int?,
    val totalPages: Int?,
    val totalRows: Int?,
    val records: List<EduRecord>?,
    val callingStatusOptions: List<CallingStatusOption>?,
    val instituteOptions: List<FilterOption>?,
    val studentsOptions: List<FilterOption>?,
    val companyTypeOptions: List<FilterOption>?,
    val message: String? = null
)
