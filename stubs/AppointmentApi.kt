// Stand-in for the app's server: the Appointments tab's calls (api/appointment_dashboard.php and the
// SAL, SENP and SEP lists and details; the NRI and EDU ones are in AppointmentNriEduApi.kt).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The filters every appointment list takes (here and in AppointmentNriEduApi.kt): the calling filters and the place. */
internal fun JsonObject.passes(c: Call): Boolean =
    callingFilters(c) && idIs("stateId", c.int("state")) && idIs("locationId", c.int("location")) &&
        idIs("subLocationId", c.int("sub_location"))

/** The detail reply (record, status history, call info, bank lists) for the row of [table] with the requested id. */
private fun detail(server: StubServer, table: String, c: Call): JsonObject {
    val r = server.table(table).firstOrNull { it.get("id").asInt == c.int("id") } ?: return fail("Record not found")
    return ok("record" to r, "statusHistory" to r.getAsJsonArray("statusHistory"),
        *callInfo(server.databaseRecord(r.get("databaseId")?.asInt)),
        "bankAccounts" to r.getAsJsonArray("bankAccounts"), "relationBanks" to r.getAsJsonArray("relationBanks"))
}

fun appointmentRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/appointment_dashboard.php" to { _ ->
        ok("sal" to server.table("appointmentSal").size, "senp" to server.table("appointmentSenp").size,
            "sep" to server.table("appointmentSep").size, "nri" to server.table("appointmentNri").size,
            "edu" to server.table("appointmentEdu").size)
    },
    "api/appointment_sal_list.php" to { c ->
        val all = server.table("appointmentSal")
        val rows = all.filter {
            it.passes(c) && it.idIs("grossSalaryId", c.int("gross_salary")) && it.idIs("netSalaryId", c.int("net_salary")) &&
                it.idIs("companyTypeId", c.int("company_type")) &&
                it.idIs("salaryPaymentTypeId", c.int("salary_payment_type")) &&
                it.idIs("salaryDesignationId", c.int("salary_designation"))
        }
        paged(rows, c.int("page"), "grossOptions" to options(all, "grossSalaryId", "grossSalary"),
            "netOptions" to options(all, "netSalaryId", "netSalary"),
            "callingStatusOptions" to server.table("appointmentStatuses"),
            "companyTypeOptions" to options(all, "companyTypeId", "companyType"),
            "salaryPaymentOptions" to options(all, "salaryPaymentTypeId", "paymentType"),
            "salaryDesignationOptions" to options(all, "salaryDesignationId", "designation"))
    },
    "api/appointment_senp_list.php" to { c ->
        val all = server.table("appointmentSenp")
        val rows = all.filter {
            it.passes(c) && it.idIs("vintageYearId", c.int("vintage_year")) &&
                it.idIs("grossTurnoverId", c.int("gross_turnover")) && it.idIs("industryId", c.int("senp_industry_name")) &&
                it.idIs("businessId", c.int("senp_business_name")) && it.idIs("companyTypeId", c.int("senp_company_type")) &&
                it.idIs("segmentTypeId", c.int("senp_segment_type"))
        }
        paged(rows, c.int("page"), "vintageYearOptions" to options(all, "vintageYearId", "vintageYear"),
            "grossTurnoverOptions" to options(all, "grossTurnoverId", "grossTurnover"),
            "industryOptions" to server.table("senpIndustries"),
            "companyTypeOptions" to options(all, "companyTypeId", "companyType"),
            "segmentTypeOptions" to options(all, "segmentTypeId", "segmentType"),
            "callingStatusOptions" to server.table("appointmentStatuses"))
    },
    "api/appointment_sep_list.php" to { c ->
        val all = server.table("appointmentSep")
        val rows = all.filter {
            it.passes(c) && (c.str("sep_type_professional") == null || it.s("typeProfessional") == c.str("sep_type_professional")) &&
                it.idIs("doctorQualificationId", c.int("doctor_qualification")) &&
                it.idIs("doctorYearPassId", c.int("doctor_year_pass")) &&
                it.idIs("doctorSpecialisationId", c.int("doctor_specialisation")) && it.idIs("caYearPassId", c.int("ca_year_pass"))
        }
        paged(rows, c.int("page"), "callingStatusOptions" to server.table("appointmentStatuses"),
            "doctorQualificationOptions" to options(all, "doctorQualificationId", "doctorQualification"),
            "doctorYearPassOptions" to options(all, "doctorYearPassId", "doctorYearOfPass"),
            "doctorSpecialisationOptions" to options(all, "doctorSpecialisationId", "doctorSpecialisation"),
            "caYearPassOptions" to options(all, "caYearPassId", "caYearOfPass"))
    },
    "api/appointment_sal_detail.php" to { c -> detail(server, "appointmentSal", c) },
    "api/appointment_senp_detail.php" to { c -> detail(server, "appointmentSenp", c) },
    "api/appointment_sep_detail.php" to { c -> detail(server, "appointmentSep", c) }
)
