/*
 * Holds one appointment entry as an immutable value: the customer's contact details, calling
 * status, addresses, and employment and salary figures. Every field is a nullable string except
 * the required Int id and the nullable Int databaseId.
 */
package com.lorvonix.employee.network

/**
 * As a data class, equals, hashCode and copy cover every field. Customer, mobile, email and
 * createdBy have no default, so callers must pass them even when null; all other fields default to
 * null.
 */
data class AppointmentSalRecord(
    val id: Int,
    val databaseId: Int? = null,
    val customer: String?,
    val mobile: String?,
    val email: String?,
    val createdBy: String?,
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
    val callingBy: String? = null,
    val callingCreatedAt: String? = null,
    val company: String? = null,
    val alternativeMobile: String? = null,
    val notes: String? = null,
    val residentialAddress: String? = null,
    val qualification: String? = null,
    val source: String? = null,
    val pincode: String? = null,
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,
    val updatedBy: String? = null,
    val updatedAt: String? = null,
    val officeAddress: String? = null,
    val companyType: String? = null,
    val birthDate: String? = null,
    val grossSalary: String? = null,
    val grossSalaryAmount: String? = null,
    val netSalary: String? = null,
    val netSalaryAmount: String? = null,
    val designation: String? = null,
    val officialEmail: String? = null,
    val paymentType: String? = null,
    val presentExperience: String? = null,
    val totalExperience: String? = null,
)
