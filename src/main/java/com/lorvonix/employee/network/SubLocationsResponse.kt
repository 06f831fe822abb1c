/*
 * Pairs a success flag with nullable sub-location options and a message that defaults to null.
 */
package com.lorvonix.employee.network

data class SubLocationsResponse(
    val success: Boolean,
    val subLocationOptions: List<FilterOption>?,
    val message: String? = null
)
