// Stand-in for the app's server: the Database tab's calls (api/database_dashboard.php and, as the tab
// lands, its lists, details and lookups).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun databaseRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/database_dashboard.php" to { call ->
        fun count(table: String) = server.table(table).let { rows ->
            mapOf("total" to rows.size, "assigned" to rows.count { it.s("assignedTo") == call.username })
        }
        ok("sal" to count("sal"), "senp" to count("senp"), "sep" to count("sep"), "nri" to count("nri"),
            "edu" to count("edu"), "showTeamCard" to (call.user.s("rank") != "Executive"))
    }
)
