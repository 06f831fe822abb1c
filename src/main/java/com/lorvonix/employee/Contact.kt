package com.lorvonix.employee

/**
 * As a data class, equality compares name, number and databaseId together.
 */
data class Contact(
    val name: String,
    val number: String,
    val databaseId: Int? = null // If present, this contact is linked to a database profile
)
