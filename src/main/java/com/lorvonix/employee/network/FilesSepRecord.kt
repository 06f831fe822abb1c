/*
 * Holds one record as a plain Kotlin data class. Only id must be given; every other field is a
 * nullable String or Int that defaults to null, so a record can be built from id plus any subset
 * of named arguments.
 */
package com.lorvonix.employee.network

/**
 * Data class equality, hashCode, toString and copy use every constructor property, so two records
 * with the same id but different notes are not equal. copy(notes = x) changes one field and keeps
 * the rest.
 */
data class FilesSepRecord(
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
    val sepTypeProfessional: String? = null,
    val doctorOfficeAddress: String? = null,
    val doctorBranchAddress: String? = null,
    val doctorQualification: String? = null,
    val doctorYearPass: String? = null,
    val doctorSpecialisation: String? = null,
    val doctorUniversity: String? = null,
    val caOfficeAddress: String? = null,
    val caBranchAddress: String? = null,
    val firmName: String? = null,
    val caYearPass: String? = null,
    val caNumber: String? = null
)
