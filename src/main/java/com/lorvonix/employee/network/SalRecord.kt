/*
 * Holds one record's contact, address, career, personal and calling-status details as an immutable
 * value in which only the integer id is non-null.
 */
package com.lorvonix.employee.network

/**
 * Amounts, dates and experience stay nullable strings, unparsed and unchecked; callingBy and
 * callingCreatedAt default to null, so callers may omit them.
 */
data class SalRecord(
    val id: Int,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    val email: String?,
    val state: String?,
    val location: String?,
    val subLocation: String?,
    val alternativeMobile: String?,
    val notes: String?,
    val residentialAddress: String?,
    val pincode: String?,

    val qualification: String?,

    // Career Info
    val source: String?,
    val grossSalary: String?,
    val grossSalaryAmount: String?,
    val netSalary: String?,
    val netSalaryAmount: String?,
    val companyType: String?,
    val designation: String?,
    val officialEmail: String?,
    val paymentType: String?,
    val presentExperience: String?,
    val totalExperience: String?,

    // Personal Info
    val birthDate: String?,

    // Calling Status Info
    val callingStatus: String?,
    val callingSubStatus: String?,

    // Calling Tracking Info
    val callingBy: String? = null,
    val callingCreatedAt: String? = null
)
