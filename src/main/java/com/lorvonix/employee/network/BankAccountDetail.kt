/*
 * Holds one bank account's name, type, number, branch and IFSC code, each nullable with no
 * default.
 */
package com.lorvonix.employee.network

data class BankAccountDetail(
    val bankName: String?,
    val accountType: String?,
    val accountNumber: String?,
    val branchName: String?,
    val ifscCode: String?
)
