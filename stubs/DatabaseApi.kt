// Stand-in for the app's server: the Database tab's calls (api/database_dashboard.php and the SAL,
// SENP and SEP lists and details; the NRI and EDU ones are in DatabaseNriEduApi.kt).
package com.lorvonix.employee.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The filters every database and appointment list shares: search, pincode, calling status and sub-status, calling date. */
internal fun JsonObject.callingFilters(c: Call): Boolean =
    matches(c.str("search")) && (c.str("pincode") == null || s("pincode") == c.str("pincode")) &&
        idIs("callingStatusId", c.int("calling_status")) && idIs("callingSubStatusId", c.int("calling_sub_status")) &&
        dateIn("callingDate", c.str("date_from"), c.str("date_to"))

/** A record of [table] with its calling options, history, bank lists and call info, or "Record not found". */
private fun StubServer.databaseDetail(table: String, id: Int?): JsonObject {
    val r = table(table).firstOrNull { it.get("id").asInt == id } ?: return fail("Record not found")
    fun list(name: String) = r.getAsJsonArray(name) ?: JsonArray()
    return ok("record" to r, "callingStatusOptions" to table("callingStatuses"),
        "callingSubStatusOptions" to children("callingSubStatuses", r.s("callingStatusId")?.toInt()),
        "callingTypeLoanOptions" to table("callingTypeLoans"), "callingBankOptions" to table("callingBanks"),
        "callingHistory" to list("callingHistory"), "bankAccounts" to list("bankAccounts"),
        "relationBanks" to list("relationBanks"), *callInfo(databaseRecord(id)))
}

fun databaseRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/database_dashboard.php" to { call ->
        fun count(table: String) = server.table(table).let { rows ->
            mapOf("total" to rows.size, "assigned" to rows.count { it.s("assignedTo") == call.username })
        }
        ok("sal" to count("sal"), "senp" to count("senp"), "sep" to count("sep"), "nri" to count("nri"),
            "edu" to count("edu"), "showTeamCard" to (call.user.s("rank") != "Executive"))
    },
    "api/sal_list.php" to { c ->
        val rows = server.table("sal")
        paged(rows.filter {
            it.callingFilters(c) && it.idIs("grossSalaryId", c.int("gross_salary")) &&
                it.idIs("netSalaryId", c.int("net_salary")) && it.idIs("companyTypeId", c.int("company_type")) &&
                it.idIs("paymentTypeId", c.int("salary_payment_type")) &&
                it.idIs("designationId", c.int("salary_designation"))
        }, c.int("page"), "callingStatusOptions" to server.table("callingStatuses"),
            "grossSalaryOptions" to options(rows, "grossSalaryId", "grossSalary"),
            "netSalaryOptions" to options(rows, "netSalaryId", "netSalary"),
            "companyTypeOptions" to options(rows, "companyTypeId", "companyType"),
            "salaryPaymentTypeOptions" to options(rows, "paymentTypeId", "paymentType"),
            "salaryDesignationOptions" to options(rows, "designationId", "designation"))
    },
    "api/senp_list.php" to { c ->
        val rows = server.table("senp")
        paged(rows.filter {
            it.callingFilters(c) && it.idIs("vintageYear", c.int("vintage_year")) &&
                it.idIs("grossTurnoverId", c.int("gross_turnover")) && it.idIs("industryId", c.int("senp_industry_name")) &&
                it.idIs("businessId", c.int("senp_business_name")) && it.idIs("companyTypeId", c.int("senp_company_type")) &&
                it.idIs("segmentTypeId", c.int("senp_segment_type"))
        }, c.int("page"), "callingStatusOptions" to server.table("callingStatuses"),
            "vintageYearOptions" to options(rows, "vintageYear"),
            "grossTurnoverOptions" to options(rows, "grossTurnoverId", "grossTurnover"),
            "industryOptions" to server.table("senpIndustries"),
            "companyTypeOptions" to options(rows, "companyTypeId", "companyType"),
            "segmentTypeOptions" to options(rows, "segmentTypeId", "segmentType"))
    },
    "api/sep_list.php" to { c ->
        val rows = server.table("sep")
        paged(rows.filter {
            it.callingFilters(c) &&
                (c.str("sep_type_professional") == null || it.s("typeProfessional") == c.str("sep_type_professional")) &&
                it.idIs("doctorQualificationId", c.int("doctor_qualification")) &&
                it.idIs("doctorYearOfPass", c.int("doctor_year_pass")) &&
                it.idIs("doctorSpecialisationId", c.int("doctor_specialisation")) &&
                it.idIs("caYearOfPass", c.int("ca_year_pass"))
        }, c.int("page"), "callingStatusOptions" to server.table("callingStatuses"),
            "doctorQualificationOptions" to options(rows, "doctorQualificationId", "doctorQualification"),
            "doctorYearPassOptions" to options(rows, "doctorYearOfPass"),
            "doctorSpecialisationOptions" to options(rows, "doctorSpecialisationId", "doctorSpecialisation"),
            "caYearPassOptions" to options(rows, "caYearOfPass"))
    },
    "api/sal_detail.php" to { c -> server.databaseDetail("sal", c.int("id")) },
    "api/senp_detail.php" to { c -> server.databaseDetail("senp", c.int("id")) },
    "api/sep_detail.php" to { c -> server.databaseDetail("sep", c.int("id")) }
)
