/*
 * Sub-status options response; the options list and message may be null.
 */
package com.lorvonix.employee.network

data class PartnerCallingSubStatusResponse(
    val success: Boolean,
    val callingSubStatusOptions: List<FilterOption>? = null,
    val message: String? = null
)
