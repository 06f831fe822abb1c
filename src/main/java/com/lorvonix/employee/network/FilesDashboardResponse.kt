package com.lorvonix.employee.network

// ── FILES ─────────────────────────────────────────────────────────────────────
data class FilesDashboardResponse(
    val success: Boolean,
    val sal: Int = 0,
    val senp: Int = 0,
    val sep: Int = 0,
    val nri: Int = 0,
    val edu: Int = 0,
    val showTeamCard: Boolean = false,
    val message: String? = null,
)
