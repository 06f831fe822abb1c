// Stand-in for the app's server: the Appointments tab's NRI and EDU lists and details.
package com.lorvonix.employee.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The distinct {id, label} options the rows carry in [idKey] and [labelKey], by id. */
private fun options(rows: List<JsonObject>, idKey: String, labelKey: String): List<Map<String, String?>> =
    rows.filter { it.s(idKey) != null }.map { mapOf("id" to it.s(idKey), "label" to it.s(labelKey)) }
        .distinct().sortedBy { it["id"]!!.toInt() }

/** The filters both lists take: search, pincode, appointment status and sub-status, date range, place. */
private fun JsonObject.passes(c: Call): Boolean =
    matches(c.str("search")) && (c.str("pincode") == null || s("pincode") == c.str("pincode")) &&
        idIs("callingStatusId", c.int("calling_status")) && idIs("callingSubStatusId", c.int("calling_sub_status")) &&
        dateIn("callingDate", c.str("date_from"), c.str("date_to")) &&
        idIs("stateId", c.int("state")) && idIs("locationId", c.int("location")) && idIs("subLocationId", c.int("sub_location"))

fun appointmentNriEduRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/appointment_nri_list.php" to { c ->
        val all = server.table("appointmentNri")
        ok("records" to all.filter {
                it.passes(c) && it.idIs("countryId", c.int("country")) && it.idIs("grossSalaryId", c.int("gross_salary"))
            },
            "countryOptions" to options(all, "countryId", "country"),
            "grossSalaryOptions" to options(all, "grossSalaryId", "grossSalary"),
            "callingStatusOptions" to server.table("appointmentStatuses"))
    },
    "api/appointment_edu_list.php" to { c ->
        val all = server.table("appointmentEdu")
        paged(all.filter {
                it.passes(c) && it.idIs("instituteId", c.int("institute")) && it.idIs("studentsId", c.int("students")) &&
                    it.idIs("companyTypeId", c.int("company_type"))
            }, c.int("page"),
            "callingStatusOptions" to server.table("appointmentStatuses"),
            "instituteOptions" to options(all, "instituteId", "institute"),
            "studentsOptions" to options(all, "studentsId", "numberOfStudents"),
            "companyTypeOptions" to options(all, "companyTypeId", "companyType"))
    },
    "api/appointment_edu_detail.php" to { c ->
        val r = server.table("appointmentEdu").firstOrNull { it.get("id").asInt == c.int("id") }
        if (r == null) fail("Record not found") else ok("record" to r,
            "statusHistory" to (r.get("statusHistory") ?: JsonArray()),
            "bankAccounts" to (r.get("bankAccounts") ?: JsonArray()),
            "relationBanks" to (r.get("relationBanks") ?: JsonArray()),
            *callInfo(server.databaseRecord(r.get("databaseId")?.asInt)))
    }
)
