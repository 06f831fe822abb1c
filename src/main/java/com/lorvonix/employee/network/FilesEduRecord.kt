/*
 * Holds one record of customer, contact, address, institute and status details as a plain
 * immutable value.
 */
package com.lorvonix.employee.network

/**
 * Only id is required; every other field defaults to null, so a record can be built from id alone.
 * Counts and codes such as noOfStudents, pincode and strength are kept as strings, and equality
 * compares all fields.
 */
data class FilesEduRecord(
    val id: Int,
    val databaseId: Int? = null,
    val customer: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val createdBy: String? = null,
    val company: String? = null,
    val bankName: String? = null,
    val productName: String? = null,
    val statusName: String? = null,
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
    val branchAddress: String? = null,
    val institute: String? = null,
    val noOfStudents: String? = null,
    val companyType: String? = null,
    val strength: String? = null,
)
