/*
 * Holds one customer record with contact, location and calling details as an immutable data class.
 * Apart from id, every field is a nullable string.
 */
package com.lorvonix.employee.network

/**
 * Seven parameters have no default and must be passed, even as null: id, customer, company,
 * mobile, pincode, callingStatus and callingSubStatus. All other fields default to null.
 */
data class EduRecord(
    val id: Int,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    // Contact
    val email: String? = null,
    val alternativeMobile: String? = null,
    val notes: String? = null,
    val residentialAddress: String? = null,
    val qualification: String? = null,
    val source: String? = null,
    // Location
    val pincode: String?,
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,
    val officeAddress: String? = null,
    val branchAddress: String? = null,
    val institute: String? = null,
    val numberOfStudents: String? = null,
    val companyType: String? = null,
    val strength: String? = null,
    // Calling
    val callingStatus: String?,
    val callingSubStatus: String?,
    val callingBy: String? = null,
    val callingCreatedAt: String? = null,
    val callbackDateTime: String? = null,
)
