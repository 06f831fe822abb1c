package com.lorvonix.employee.network

/**
 * Represents a single FILES_SENP record.
 * All fields except [id] are optional (nullable).
 */
data class FilesSenpRecord(
    val id: Int,
    val databaseId: Int? = null,

    // ── Personal / Info ──────────────────────────────────────────────────────
    val customer: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val createdBy: String? = null,
    val company: String? = null,
    val bankName: String? = null,
    val productName: String? = null,
    val statusName: String? = null,

    // ── Address / Location ───────────────────────────────────────────────────
    val alternativeMobile: String? = null,
    val notes: String? = null,
    val residentialAddress: String? = null,
    val qualification: String? = null,
    val source: String? = null,
    val pincode: String? = null,
    val state: String? = null,
    val location: String? = null,
    val subLocation: String? = null,

    // ── Update tracking ──────────────────────────────────────────────────────
    val updatedBy: String? = null,
    val updatedAt: String? = null,

    // ── Office / branch addresses ────────────────────────────────────────────
    val officeAddress: String? = null,
    val branchAddress: String? = null,

    // ── Business fields ──────────────────────────────────────────────────────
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
    val ratingName: String? = null,
    val branches: String? = null,
    val employees: String? = null
)
