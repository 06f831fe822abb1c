/*
 * Holds a success flag and an optional message that defaults to null when absent.
 */
package com.lorvonix.employee.network

data class SaveCallLogResponse(
    val success: Boolean,
    val message: String? = null
)
