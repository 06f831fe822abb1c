/*
 * Holds one appointment record as a flat, immutable value: a required integer id plus nullable
 * contact, address, company and calling-status fields, with no behaviour beyond what a Kotlin data
 * class generates.
 */
package com.lorvonix.employee.network

/**
 * Only id must be supplied, and every other property defaults to null, so a record can be built
 * from id alone with named arguments for the rest. Dates, years, counts and turnover stay as raw
 * strings, so any parsing happens elsewhere. The generated equals covers every property, so two
 * records with the same id but one differing field are unequal.
 */
data class AppointmentSenpRecord(
    val id: Int,
    val databaseId: Int? = null,
    val customer: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val createdBy: String? = null,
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
    val branchAddress: String? = null,
    val industryName: String? = null,
    val businessName: String? = null,
    val companyType: String? = null,
    val natureBusiness: String? = null,
    val incorporationDate: String? = null,
    val vintageYear: String? = null,
    val factoryAddress: String? = null,
    val factoryPincode: String? = null,
    val gstNumber: String? = null,
    val companyPanNumber: String? = null,
    val website: String? = null,
    val segmentType: String? = null,
    val ratingType: String? = null,
    val rating: String? = null,
    val branches: String? = null,
    val employees: String? = null,
    val grossTurnover: String? = null,
    val callingStatus: String? = null,
    val callingSubStatus: String? = null,
    val callingBy: String? = null,
    val callingCreatedAt: String? = null
)
