/*
 * Holds one record as read-only values: an integer id plus nullable strings for a customer's
 * contact details, company and business details, and calling status. It has no logic of its own;
 * as a Kotlin data class it gets equality, hashing, copy and toString over every constructor
 * property.
 */
package com.lorvonix.employee.network

/**
 * Nine parameters (id, customer, company, mobile, pincode, vintageYear, grossTurnover,
 * callingStatus and callingSubStatus) have no default, so they must be passed, though all but id
 * accept null; every other field defaults to null. Dates, years, counts and turnover are held as
 * strings, so any arithmetic or date handling needs parsing first.
 */
data class SenpRecord(
    val id: Int,
    val customer: String?,
    val company: String?,
    val mobile: String?,
    val email: String? = null,
    val alternativeMobile: String? = null,
    val notes: String? = null,
    val residentialAddress: String? = null,
    val qualification: String? = null,
    val source: String? = null,
    val pincode: String?,
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,
    val officeAddress: String? = null,
    val branchAddress: String? = null,
    val industryName: String? = null,
    val businessName: String? = null,
    val companyType: String? = null,
    val natureBusiness: String? = null,
    val incorporationDate: String? = null,
    val vintageYear: String?,
    val factoryAddress: String? = null,
    val factoryPincode: String? = null,
    val gstNumber: String? = null,
    val companyPanNumber: String? = null,
    val website: String? = null,
    val segmentType: String? = null,
    val ratingType: String? = null,
    val ratingName: String? = null,
    val branches: String? = null,
    val employees: String? = null,
    val grossTurnover: String?,
    val callingStatus: String?,
    val callingSubStatus: String?,
    val callingBy: String? = null,
    val callingCreatedAt: String? = null
)
