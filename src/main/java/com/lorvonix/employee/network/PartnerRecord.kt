/*
 * Describes one partner row: a required integer id plus optional contact, branch, creator and
 * calling fields, all nullable strings that default to null.
 */
package com.lorvonix.employee.network

data class PartnerRecord(
    val id: Int,
    val name: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val partnerType: String? = null,
    val branchState: String? = null,
    val branchLocation: String? = null,
    val createdBy: String? = null,
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
    val followUpDate: String? = null,
    val calledBy: String? = null
)
