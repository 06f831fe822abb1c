/*
 * Carries a list of appointment records plus country, gross salary and calling status option
 * lists, all nullable.
 */
package com.lorvonix.employee.network

data class AppointmentNriListResponse(
    val success: Boolean,
    val records: List<AppointmentNriRecord>?,
    val countryOptions: List<FilterOption>? = null,
    val grossSalaryOptions: List<FilterOption>? = null,
    val callingStatusOptions: List<FilterOption>? = null,
    val message: String? = null,
)
