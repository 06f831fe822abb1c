package com.lorvonix.employee.network

/**
 * A loan the customer holds with another bank. Every field may be null.
 */
data class RelationBankDetail(
    val bankName: String?,
    val loanType: String?,
    val loanAmount: String?,
    val roi: String?,
    val tenure: String?,
    val emi: String?,
    val firstEmiDate: String?,
    val lastEmiDate: String?,
    val loanAccountNumber: String?
)
