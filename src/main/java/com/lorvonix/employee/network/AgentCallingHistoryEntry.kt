/*
 * One entry of an agent's calling history, with every field nullable.
 */
package com.lorvonix.employee.network

data class AgentCallingHistoryEntry(
    val status: String?,
    val subStatus: String?,
    val followUpDate: String?,
    val notes: String?,
    val createdBy: String?,
    val createdAt: String?
)
