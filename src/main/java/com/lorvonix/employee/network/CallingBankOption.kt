package com.lorvonix.employee.network

/** Bank option for calling. */
data class CallingBankOption(val id: String?, val calling_bank: String?)
