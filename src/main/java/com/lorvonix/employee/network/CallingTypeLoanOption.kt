package com.lorvonix.employee.network

/** Loan type option for calling. */
data class CallingTypeLoanOption(val id: String?, val calling_type_loan: String?)
