/*
 * Describes one record with an integer id and nullable text fields for contact, calling status,
 * location and salary details.
 */
package com.lorvonix.employee.network

/**
 * Only id is non-null; salaries and callingCreatedAt stay strings, and every field from callingBy
 * on defaults to null, so seven arguments suffice.
 */
data class NriRecord(
    val id: Int,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    val pincode: String?,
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
    val nriCountry: String? = null,
    val nriGrossSalary: String? = null,
    val nriNetSalary: String? = null
)
