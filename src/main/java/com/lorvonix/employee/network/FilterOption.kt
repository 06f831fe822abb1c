package com.lorvonix.employee.network

/** One choice of a list filter: the id sent back to the server and the label shown. */
data class FilterOption(
    val id: String,
    val label: String
)
