/*
 * Holds one appointment record as plain values; every field except id may be null, and updatedAt
 * stays a String.
 */
package com.lorvonix.employee.network

/**
 * Callers must pass id, customer, mobile, email and createdBy; other fields default to null.
 */
data class AppointmentNriRecord(
    val id: Int,
    val databaseId: Int? = null,
    val customer: String?,
    val mobile: String?,
    val email: String?,
    val createdBy: String?,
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
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
)
