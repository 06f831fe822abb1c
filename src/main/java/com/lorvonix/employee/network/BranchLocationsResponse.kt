/*
 * Carries a success flag, branch location options and a message, and both nullable fields default
 * to null.
 */
package com.lorvonix.employee.network

data class BranchLocationsResponse(
    val success: Boolean,
    val branchLocationOptions: List<FilterOption>? = null,
    val message: String? = null
)
