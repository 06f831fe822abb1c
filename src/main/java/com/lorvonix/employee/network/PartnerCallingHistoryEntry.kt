/*
 * One calling history record for a partner; every field is a nullable String that defaults to
 * null.
 */
package com.lorvonix.employee.network

data class PartnerCallingHistoryEntry(
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
    val followUpDate: String? = null,
    val notes: String? = null,
    val calledBy: String? = null,
    val createdAt: String? = null
)
