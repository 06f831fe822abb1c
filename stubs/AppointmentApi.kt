// Stand-in for the app's server: the Appointments tab's calls (api/appointment_dashboard.php and, as
// the tab lands, its lists, details and lookups).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun appointmentRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/appointment_dashboard.php" to { _ ->
        ok("sal" to server.table("appointmentSal").size, "senp" to server.table("appointmentSenp").size,
            "sep" to server.table("appointmentSep").size, "nri" to server.table("appointmentNri").size,
            "edu" to server.table("appointmentEdu").size)
    }
)
