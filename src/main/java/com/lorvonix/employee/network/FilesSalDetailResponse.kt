/*
 * Holds a Files_SAL detail reply: a required success flag plus nullable record, status history,
 * last call data, call logs, message and bank lists, each defaulting to null.
 */
package com.lorvonix.employee.network

data class FilesSalDetailResponse(
    val success                 : Boolean,
    val record                  : FilesSalRecord? = null,
    val statusHistory           : List<FileStatusEntry>? = null,
    val lastCallDurationSeconds : Int? = null,
    val lastCallAt              : String? = null,
    val callLogs                : List<CallLogEntry>? = null,
    val message                 : String? = null,
    val bankAccounts            : List<BankAccountDetail>? = null,
    val relationBanks           : List<RelationBankDetail>? = null
)
