/*
 * Carries one call's log details, with duration counted in whole seconds.
 */
package com.lorvonix.employee.network

data class SaveCallLogRequest(
    val database_id: Int,
    val contact_number: String,
    val direction: String,
    val duration_seconds: Int
)
