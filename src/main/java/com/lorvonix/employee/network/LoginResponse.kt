/*
 * Pairs a success flag with a nullable token, message and UserInfo user.
 */
package com.lorvonix.employee.network

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    val message: String?,
    val user: UserInfo?
)
