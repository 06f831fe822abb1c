package com.lorvonix.employee.network

/**
 * A single Files_NRI customer record.
 * All fields except [id] are optional and default to null.
 */
data class FilesNriRecord(
    val id             : Int,
    val databaseId     : Int?    = null,
    val customer       : String? = null,   // customer name
    val mobile         : String? = null,
    val email          : String? = null,
    val createdBy      : String? = null,
    val company        : String? = null,
    val bankName       : String? = null,
    val productName    : String? = null,
    val statusName     : String? = null,   // current status
    val alternativeMobile   : String? = null,
    val notes          : String? = null,
    val residentialAddress  : String? = null,
    val qualification  : String? = null,
    val source         : String? = null,
    val pincode        : String? = null,
    val state          : String? = null,
    val location       : String? = null,
    val subLocation    : String? = null,
    val updatedBy      : String? = null,
    val updatedAt      : String? = null,
    val country        : String? = null,
    val grossSalary    : String? = null,
    val netSalary      : String? = null,
)
