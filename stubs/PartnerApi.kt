// Stand-in for the app's server: the Partners tab's calls (api/partner_dashboard.php, its lists, its
// detail and the partner images).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File

/** The partner images: placeholder PNG files in stubs/, served at images/<file name>. */
private val PARTNER_IMAGES = listOf("partner_photo.png", "partner_pan.png", "partner_aadhaar.png", "partner_bank_proof.png")

/** One page of the partners with the given active flag, filtered by every parameter the app sends. */
private fun partnerList(server: StubServer, c: Call, active: Boolean): JsonElement {
    val rows = server.table("partners").filter {
        it.get("active").asBoolean == active &&
            it.matches(c.str("search"), "name", "mobile") &&
            it.idIs("partnerTypeId", c.int("partner_type")) && it.idIs("stateId", c.int("state")) &&
            it.idIs("locationId", c.int("location")) && it.idIs("callingStatusId", c.int("calling_status")) &&
            it.idIs("callingSubStatusId", c.int("calling_sub_status")) &&
            it.dateIn("callingDate", c.str("calling_date_from"), c.str("calling_date_to")) &&
            it.dateIn("callbackDate", c.str("callback_date_from"), c.str("callback_date_to")) &&
            (c.str("created_by") == null || it.s("createdById") == c.str("created_by")) &&
            it.matches(c.str("name"), "name") && it.matches(c.str("mobile"), "mobile")
    }
    return paged(rows, c.int("page"), "partnerTypeOptions" to server.table("partnerTypes"),
        "branchStateOptions" to server.table("states"), "callingStatusOptions" to server.table("partnerCallingStatuses"),
        "createdByOptions" to server.table("partnerCreators"))
}

fun partnerRoutes(server: StubServer): Map<String, (Call) -> JsonElement> {
    PARTNER_IMAGES.forEach { server.files["images/$it"] = File("stubs/$it") }
    return mapOf(
        "api/partner_dashboard.php" to { call ->
            val rank = call.user.s("rank")
            ok("showPartnerTeamCard" to (rank != "Executive"), "partnerTeamLink" to "${server.baseUrl}team/partners",
                "isSuperAdmin" to (rank == "Super Admin"))
        },
        "api/partners_active_list.php" to { c -> partnerList(server, c, active = true) },
        "api/partners_inactive_list.php" to { c -> partnerList(server, c, active = false) },
        "api/partner_detail.php" to { c ->
            val row = server.table("partners").firstOrNull { it.get("id").asInt == c.int("id") }
            if (row == null) fail("Partner not found") else {
                val record = row.deepCopy().apply {
                    listOf("photo", "panImage", "aadhaarImage", "bankProofImage").forEach { key ->
                        row.s("${key}File")?.let { addProperty("${key}Url", "${server.baseUrl}images/$it") }
                    }
                }
                ok("record" to record, "callingHistory" to (row.getAsJsonArray("callingHistory") ?: emptyList<JsonObject>()))
            }
        }
    )
}
