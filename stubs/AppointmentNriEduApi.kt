// Stand-in for the app's server: the Appointments tab's NRI and EDU lists and details.
package com.lorvonix.employee.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement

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
