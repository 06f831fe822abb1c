/*
 * Holds one appointment record as an unchangeable value, with contact, calling-status, location
 * and update fields, plus optional doctor- and ca-prefixed professional details. As a data class,
 * it compares, hashes and copies by every property.
 */
package com.lorvonix.employee.network

/**
 * Callers must pass id, customer, mobile, email and createdBy, though all of these but id may be
 * null. Every other property defaults to null, so a record built from just those five leaves the
 * rest empty.
 */
data class AppointmentSepRecord(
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
    val typeProfessional: String? = null,
    val doctorOfficeAddress: String? = null,
    val doctorBranchAddress: String? = null,
    val doctorQualification: String? = null,
    val doctorYearOfPass: String? = null,
    val doctorSpecialisation: String? = null,
    val doctorUniversity: String? = null,
    val caOfficeAddress: String? = null,
    val caBranchAddress: String? = null,
    val firmName: String? = null,
    val caYearOfPass: String? = null,
    val caNumber: String? = null
)
