/*
 * Sends one call record to the server in the background, using the API token saved in the shared
 * preferences file; callers get no result back, and failures only reach the log.
 */
package com.lorvonix.employee

import android.content.Context
import android.util.Log
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SaveCallLogRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CallLogUploader {

    fun logCall(context: Context, databaseId: Int, contactNumber: String, direction: String, durationSeconds: Int) {
        val prefs = context.getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
        // With no stored token the method returns before any request is made, so the call goes
        // unrecorded.
        val token = prefs.getString("api_token", null) ?: return

        // A fresh scope that is not kept anywhere lets the upload run on after the calling screen
        // is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.saveCallLog(
                    "Bearer $token",
                    SaveCallLogRequest(databaseId, contactNumber, direction, durationSeconds)
                )
                if (!response.success) {
                    Log.e("CallLogUploader", "Server rejected call log: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e("CallLogUploader", "Failed to log call", e)
            }
        }
    }
}
