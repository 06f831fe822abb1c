/*
 * Holds one partner's full profile as an immutable value: a required numeric id plus optional text
 * for name, contact, branch, identity, bank, document image links and two reference contacts.
 */
package com.lorvonix.employee.network

/**
 * Every field except id defaults to null, so a record can be built from id alone. The generated
 * equals, copy and toString cover all fields, with the numbers kept as plain strings.
 */
data class PartnerDetailRecord(
    val id: Int,
    val firstName: String? = null,
    val lastName: String? = null,
    val aliasName: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val alternativeMobile: String? = null,
    val birthDate: String? = null,
    val partnerType: String? = null,
    val branchState: String? = null,
    val branchLocation: String? = null,
    val officeAddress: String? = null,
    val residentialAddress: String? = null,
    val createdBy: String? = null,
    val aadhaarNumber: String? = null,
    val panNumber: String? = null,
    val accountNumber: String? = null,
    val ifscCode: String? = null,
    val bankName: String? = null,
    val accountType: String? = null,
    val photoUrl: String? = null,
    val panImageUrl: String? = null,
    val aadhaarImageUrl: String? = null,
    val bankProofImageUrl: String? = null,
    val refName1: String? = null,
    val refRelation1: String? = null,
    val refMobile1: String? = null,
    val refAddress1: String? = null,
    val refName2: String? = null,
    val refRelation2: String? = null,
    val refMobile2: String? = null,
    val refAddress2: String? = null,
)
