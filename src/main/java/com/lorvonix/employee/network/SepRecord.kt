/*
 * Holds one contact record as an immutable value: an id, contact and calling-status strings, and
 * optional doctor and CA detail groups; as a data class it compares by value and updates by copy.
 */
package com.lorvonix.employee.network

/**
 * Only id is non-null; the next seven strings lack defaults and must be passed, while every later
 * field defaults to null.
 */
data class SepRecord(
    val id: Int,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    val pincode: String?,
    val typeProfessional: String?,
    val callingStatus: String?,
    val callingSubStatus: String?,
    val callingBy: String? = null,
    val callingCreatedAt: String? = null,
    val email: String? = null,
    val alternativeMobile: String? = null,
    val notes: String? = null,
    val residentialAddress: String? = null,
    val qualification: String? = null,
    val source: String? = null,
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,

    // Doctor Fields
    val doctorOfficeAddress: String? = null,
    val doctorBranchAddress: String? = null,
    val doctorQualification: String? = null,
    val doctorYearOfPass: String? = null,
    val doctorSpecialisation: String? = null,
    val doctorUniversity: String? = null,

    // CA Fields
    val caOfficeAddress: String? = null,
    val caBranchAddress: String? = null,
    val firmName: String? = null,
    val caYearOfPass: String? = null,
    val caNumber: String? = null
)
