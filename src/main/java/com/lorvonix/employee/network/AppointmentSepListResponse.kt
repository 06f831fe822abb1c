/*
 * Carries a success flag, one page of appointment records with paging counts, five filter-option
 * lists and an optional message.
 */
package com.lorvonix.employee.network

/**
 * Only success and records have no default, so every caller must pass both, though records may
 * still be null.
 */
data class AppointmentSepListResponse(
    val success: Boolean,
    val page: Int?             = null,
    val totalPages: Int?       = null,
    val totalRows: Int?        = null,
    val records: List<AppointmentSepRecord>?,
    val callingStatusOptions: List<FilterOption>?       = null,
    val doctorQualificationOptions: List<FilterOption>? = null,
    val doctorYearPassOptions: List<FilterOption>?      = null,
    val doctorSpecialisationOptions: List<FilterOption>? = null,
    val caYearPassOptions: List<FilterOption>?          = null,
    val message: String?       = null
)
