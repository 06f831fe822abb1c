/*
 * Carries one page of partner list results, with paging counts and the filter option lists; every
 * field except success is nullable and defaults to null when missing.
 */
package com.lorvonix.employee.network

data class PartnerListResponse(
    val success: Boolean,
    val page: Int? = null,
    val totalPages: Int? = null,
    val totalRows: Int? = null,
    val records: List<PartnerRecord>? = null,
    val partnerTypeOptions: List<FilterOption>? = null,
    val branchStateOptions: List<FilterOption>? = null,
    val callingStatusOptions: List<FilterOption>? = null,
    val createdByOptions: List<FilterOption>? = null,
    val message: String? = null
)
