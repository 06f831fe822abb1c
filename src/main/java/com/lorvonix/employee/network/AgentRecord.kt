/*
 * One agent list row: a required integer id plus nullable contact, calling status and location
 * text.
 */
package com.lorvonix.employee.network

/**
 * customer, company and mobile lack defaults, so callers must pass them, even as null.
 */
data class AgentRecord(
    val id: Int,
    val source: String? = null,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
    val alternativeMobile: String? = null,
    val email: String? = null,
    val partnerType: String? = null,
    val state: String? = null,
    val location: String? = null,
    val address: String? = null,
    val createdBy: String? = null
)
