// Stand-in for the app's server: the Database tab's NRI and EDU lists and details.
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** True when no pincode is given or the row's pincode equals it. */
private fun JsonObject.nriEduPincodeIs(pincode: String?): Boolean = pincode == null || s("pincode") == pincode.trim()

/** The detail reply for a record of [table]: the record, the shared option tables and its calls. */
private fun StubServer.nriEduDetail(table: String, id: Int?, vararg extra: String): JsonObject {
    val r = table(table).firstOrNull { it.get("id").asInt == id } ?: return fail("Record not found")
    return ok("record" to r, "callingStatusOptions" to table("callingStatuses"),
        "callingSubStatusOptions" to children("callingSubStatuses", r.s("callingStatusId")?.toIntOrNull()),
        "callingTypeLoanOptions" to table("callingTypeLoans"), "callingBankOptions" to table("callingBanks"),
        *callInfo(databaseRecord(id)), "bankAccounts" to r.get("bankAccounts"), "relationBanks" to r.get("relationBanks"),
        *extra.map { it to r.get(it) }.toTypedArray())
}

fun databaseNriEduRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/nri_list.php" to { c ->
        val rows = server.table("nri").filter {
            it.matches(c.str("search")) && it.nriEduPincodeIs(c.str("pincode")) && it.idIs("countryId", c.int("country")) &&
                it.idIs("grossSalaryId", c.int("gross_salary")) && it.idIs("callingStatusId", c.int("calling_status")) &&
                it.idIs("callingSubStatusId", c.int("calling_sub_status")) &&
                it.dateIn("callingDate", c.str("date_from"), c.str("date_to"))
        }
        paged(rows, c.int("page"), "callingStatusOptions" to server.table("callingStatuses"),
            "countryOptions" to server.table("nriCountries"), "grossSalaryOptions" to server.table("nriGrossSalaries"))
    },
    "api/edu_list.php" to { c ->
        val rows = server.table("edu").filter {
            it.matches(c.str("search")) && it.nriEduPincodeIs(c.str("pincode")) &&
                it.idIs("callingStatusId", c.int("calling_status")) && it.idIs("callingSubStatusId", c.int("calling_sub_status")) &&
                it.dateIn("callingDate", c.str("date_from"), c.str("date_to")) &&
                it.dateIn("callBackDate", c.str("callback_date_from"), c.str("callback_date_to")) &&
                it.idIs("instituteId", c.int("institute")) && it.idIs("studentsId", c.int("students")) &&
                it.idIs("companyTypeId", c.int("company_type"))
        }
        paged(rows, c.int("page"), "callingStatusOptions" to server.table("callingStatuses"),
            "instituteOptions" to server.table("eduInstitutes"), "studentsOptions" to server.table("eduStudents"),
            "companyTypeOptions" to server.table("eduCompanyTypes"))
    },
    "api/nri_detail.php" to { c -> server.nriEduDetail("nri", c.int("id")) },
    "api/edu_detail.php" to { c -> server.nriEduDetail("edu", c.int("id"), "callingHistory") }
)
