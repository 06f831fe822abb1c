/*
 * Holds one appointment status entry, in which every field, including the creation time text, may
 * be null.
 */
package com.lorvonix.employee.network

data class AppointmentStatusEntry(
    val createdAt: String?,
    val bankName: String?,
    val productName: String?,
    val status: String?,
    val subStatus: String?,
    val notes: String?,
    val createdBy: String?
)
