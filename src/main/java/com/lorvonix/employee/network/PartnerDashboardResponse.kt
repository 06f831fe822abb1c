/*
 * Dashboard response: missing flags default to false, and the link and message to null.
 */
package com.lorvonix.employee.network

data class PartnerDashboardResponse(
    val success: Boolean,
    val showPartnerTeamCard: Boolean = false,
    val partnerTeamLink: String? = null,
    val isSuperAdmin: Boolean = false,
    val message: String? = null
)
