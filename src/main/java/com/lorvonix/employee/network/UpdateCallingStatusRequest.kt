package com.lorvonix.employee.network

/**
 * Request body for updating calling status
 */
data class UpdateCallingStatusRequest(
    val database_id: Int,
    val calling_type_loan: Int? = null,  // Loan ID
    val calling_bank: Int? = null,       // Bank ID
    val calling_status: Int,             // Status ID
    val calling_sub_status: Int          // Sub-status ID
)
