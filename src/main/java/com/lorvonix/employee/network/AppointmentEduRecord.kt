/*
 * Holds one appointment record with the customer's contacts, calling status, addresses and
 * institute details, all kept as plain values with no logic of their own.
 */
package com.lorvonix.employee.network

/**
 * Only id, customer, mobile, email and createdBy must be passed, and all but id may be null; every
 * other field defaults to null. As a data class, equality, hashing and copy cover every field.
 */
data class AppointmentEduRecord(
    val id: Int,
    val databaseId: Int? = null,
    val customer: String?,
    val mobile: String?,
    val email: String?,
    val createdBy: String?,
    val pincode: String? = null,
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
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,
    val updatedBy: String? = null,
    val updatedAt: String? = null,
    val officeAddress: String? = null,
    val branchAddress: String? = null,
    val institute: String? = null,
    val numberOfStudents: String? = null,
    val companyType: String? = null,
    val strength: String? = null
)
