/*
 * Keeps one ApiService with Gson conversion and rebuilds it on demand from the configured base
 * URL.
 */
package com.lorvonix.employee.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client. Its base URL is the system property "lorvonix.api.url", by default the
 * server on this machine; the client is built again when the setting changes.
 */
object RetrofitClient {
    private var baseUrl: String? = null
    private var service: ApiService? = null

    val apiService: ApiService
        /**
         * The getter is synchronized so two threads never build the client at once. The property
         * is read on every access, and a service is built only when the URL differs from baseUrl
         * or none exists yet, so service!! is never null here.
         */
        @Synchronized get() {
            val url = System.getProperty("lorvonix.api.url", "http://127.0.0.1:8080/")
            if (url != baseUrl || service == null) {
                service = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                baseUrl = url
            }
            return service!!
        }
}
