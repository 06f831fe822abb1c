/*
 * Agent detail reply with one optional record and its calling history entries.
 */
package com.lorvonix.employee.network

data class AgentDataDetailResponse(
    val success: Boolean,
    val record: AgentRecord?,
    val callingHistory: List<AgentCallingHistoryEntry>?,
    val message: String? = null
)
