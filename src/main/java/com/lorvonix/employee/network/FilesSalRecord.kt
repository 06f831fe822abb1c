/*
 * Holds one record as a plain data class. Only id is required; every other field is a nullable
 * String or Int that stays null unless passed, and amounts and dates are kept as unparsed text.
 */
package com.lorvonix.employee.network

/**
 * As a data class, its equals, hashCode, copy and toString use all 33 constructor fields, so two
 * records with the same id but different notes are not equal.
 */
data class FilesSalRecord(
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
    val totalExperience: String? = null
)
