/*
 * Carries location FilterOption choices with a success flag and an optional message.
 */
package com.lorvonix.employee.network

data class LocationsResponse(
    val success: Boolean,
    val locationOptions: List<FilterOption>?,
    val message: String? = null
)
