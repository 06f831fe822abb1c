package com.lorvonix.employee.network

/**
 * User information
 */
data class UserInfo(
    val username: String,
    val rank: String,
    val designation_id: String?
)
