package com.lorvonix.employee.network

/** Body of the login call. */
data class LoginRequest(
    val username: String,
    val password: String
)
