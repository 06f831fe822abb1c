package com.lorvonix.employee.network

/** Appointment counts by category. */
data class AppointmentDashboardResponse(
    val success: Boolean,
    val sal: Int = 0,
    val senp: Int = 0,
    val sep: Int = 0,
    val nri: Int = 0,
    val edu: Int = 0,
    val message: String? = null
)
