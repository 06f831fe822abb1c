/*
 * Models a reply with a success flag, nullable state options and an optional message.
 */
package com.lorvonix.employee.network

data class StatesResponse(
    val success: Boolean,
    val stateOptions: List<FilterOption>?,
    val message: String? = null
)
