/*
 * Pairs a total count with an assigned count for one dashboard data type.
 */
package com.lorvonix.employee.network

data class DataTypeCount(
    val total: Int,
    val assigned: Int
)
