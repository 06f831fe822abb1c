/*
 * Holds a success flag, optional FilterOption list and optional message.
 */
package com.lorvonix.employee.network

data class SenpBusinessResponse(
    val success: Boolean,
    val businessOptions: List<FilterOption>?,
    val message: String? = null
)
