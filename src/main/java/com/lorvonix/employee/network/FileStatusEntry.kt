/*
 * Holds one file status entry. Every field is nullable and defaults to null, so FileStatusEntry()
 * with no arguments is valid.
 */
package com.lorvonix.employee.network

data class FileStatusEntry(
    val createdAt:    String? = null,
    val bankName:     String? = null,
    val productName:  String? = null,
    val status:       String? = null,
    val subStatus:    String? = null,
    val notes:        String? = null,
    val createdBy:    String? = null
)
