// Stand-in for the app's server: the calls that change a database record (api/update_calling_status.php
// and api/save_call_log.php), and the call fields that every detail reply carries.
package com.lorvonix.employee.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The five tables of database records; record ids are unique across them. */
val DATABASE_TABLES = listOf("sal", "senp", "sep", "nri", "edu")

fun StubServer.databaseRecord(id: Int?): JsonObject? =
    DATABASE_TABLES.firstNotNullOfOrNull { t -> table(t).firstOrNull { it.get("id").asInt == id } }

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** lastCallAt, lastCallDurationSeconds and callLogs (newest first) of a database record. */
fun callInfo(record: JsonObject?): Array<Pair<String, Any?>> {
    val logs = record?.getAsJsonArray("callLogs")?.map { it.asJsonObject }.orEmpty().sortedByDescending { it.s("createdAt") }
    return arrayOf("lastCallAt" to logs.firstOrNull()?.s("createdAt"),
        "lastCallDurationSeconds" to logs.firstOrNull()?.get("durationSeconds")?.asInt, "callLogs" to logs)
}

private fun JsonObject.list(name: String): JsonArray = getAsJsonArray(name) ?: JsonArray().also { add(name, it) }

fun callRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/update_calling_status.php" to { c ->
        val body = c.body ?: JsonObject()
        val record = server.databaseRecord(body.get("database_id")?.asInt)
        val status = server.table("callingStatuses").firstOrNull { it.s("id") == body.s("calling_status") }
        val subStatus = server.children("callingSubStatuses", status?.get("id")?.asInt)
            .firstOrNull { it.s("id") == body.s("calling_sub_status") }
        val loan = server.table("callingTypeLoans").firstOrNull { it.s("id") == body.s("calling_type_loan") }
        val bank = server.table("callingBanks").firstOrNull { it.s("id") == body.s("calling_bank") }
        when {
            record == null -> fail("Record not found")
            status == null || subStatus == null -> fail("Select a valid status and sub-status")
            else -> {
                val at = now()
                record.addProperty("callingStatus", status.s("calling_status"))
                record.addProperty("callingStatusId", status.s("id"))
                record.addProperty("callingSubStatus", subStatus.s("calling_status"))
                record.addProperty("callingSubStatusId", subStatus.s("id"))
                record.addProperty("callingDate", at.take(10))
                record.addProperty("callingBy", c.username)
                record.addProperty("callingCreatedAt", at)
                record.list("callingHistory").add(JsonObject().apply {
                    addProperty("createdAt", at)
                    addProperty("status", status.s("calling_status"))
                    addProperty("subStatus", subStatus.s("calling_status"))
                    addProperty("loanType", loan?.s("calling_type_loan"))
                    addProperty("bankName", bank?.s("calling_bank"))
                    addProperty("createdBy", c.username)
                })
                ok("message" to "Calling status updated")
            }
        }
    },
    "api/save_call_log.php" to { c ->
        val body = c.body ?: JsonObject()
        val record = server.databaseRecord(body.get("database_id")?.asInt)
        if (record == null) fail("Record not found") else {
            record.list("callLogs").add(JsonObject().apply {
                addProperty("contactNumber", body.s("contact_number"))
                addProperty("direction", body.s("direction"))
                addProperty("durationSeconds", body.get("duration_seconds")?.asInt ?: 0)
                addProperty("createdAt", now())
            })
            ok("message" to "Call log saved")
        }
    }
)
