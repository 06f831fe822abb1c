/*
 * Carries a success flag, nullable calling sub-status options and an optional message that
 * defaults to null.
 */
package com.lorvonix.employee.network

data class AppointmentSubStatusResponse(
    val success: Boolean,
    val callingSubStatusOptions: List<FilterOption>?,
    val message: String? = null
)
