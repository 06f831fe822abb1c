/*
 * Agent data dashboard reply; its count, flag and texts default to zero, false or null.
 */
package com.lorvonix.employee.network

data class AgentDataDashboardResponse(
    val success: Boolean,
    val myAgentTotal: Int = 0,
    val showTeamAgentCard: Boolean = false,
    val teamAgentLink: String? = null,
    val message: String? = null
)
