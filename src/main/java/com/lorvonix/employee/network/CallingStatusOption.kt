package com.lorvonix.employee.network

/** Calling option carrying { id, calling_status } or { id, label }. */
data class CallingStatusOption(val id: String?, val calling_status: String? = null, val label: String? = null)
