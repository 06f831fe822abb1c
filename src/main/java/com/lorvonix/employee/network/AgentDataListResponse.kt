/*
 * Holds one agent list result: a success flag, optional paging counts, agent records, three filter
 * option lists and an optional message.
 */
package com.lorvonix.employee.network

/**
 * records has no default, so callers must pass it, even as null; the other nullable fields default
 * to null when omitted.
 */
data class AgentDataListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<AgentRecord>?,
    val agentTypeOptions: List<FilterOption>? = null,
    val branchStateOptions: List<FilterOption>? = null,
    val callingStatusOptions: List<FilterOption>? = null,
    val message: String? = null
)
