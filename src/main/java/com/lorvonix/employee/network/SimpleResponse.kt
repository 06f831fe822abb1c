/*
 * Pairs a success flag with an optional message that defaults to null.
 */
package com.lorvonix.employee.network

data class SimpleResponse(
    val success: Boolean,
    val message: String? = null
)
