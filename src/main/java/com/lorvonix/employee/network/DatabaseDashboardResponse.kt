package com.lorvonix.employee.network

/** Database dashboard counts per data type. */
data class DatabaseDashboardResponse(
    val success: Boolean,
    val sal: DataTypeCount?,
    val senp: DataTypeCount?,
    val sep: DataTypeCount?,
    val nri: DataTypeCount?,
    val edu: DataTypeCount?,
    val showTeamCard: Boolean = false,
    val message: String? = null
)
