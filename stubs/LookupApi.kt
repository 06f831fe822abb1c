// Stand-in for the app's server: the lookups the filter dialogs and status dialogs cascade through,
// each answering from a seed table by its parent id.
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

/** Rows of [table] whose "parent" is the given id (none without an id). */
fun StubServer.children(table: String, parentId: Int?): List<com.google.gson.JsonObject> =
    table(table).filter { parentId != null && it.s("parent") == parentId.toString() }

fun lookupRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/get_states.php" to { _ -> ok("stateOptions" to server.table("states")) },
    "api/get_locations.php" to { c -> ok("locationOptions" to server.children("locations", c.int("state_id"))) },
    "api/get_sub_locations.php" to { c -> ok("subLocationOptions" to server.children("subLocations", c.int("location_id"))) },
    "api/get_branch_locations.php" to { c ->
        ok("branchLocationOptions" to server.children("branchLocations", c.int("state_id")))
    },
    "api/get_senp_business.php" to { c -> ok("businessOptions" to server.children("senpBusinesses", c.int("industry_id"))) },
    "api/get_calling_sub_status.php" to { c ->
        ok("callingSubStatusOptions" to server.children("callingSubStatuses", c.int("calling_status_id")))
    },
    "api/get_appointment_sub_status.php" to { c ->
        ok("callingSubStatusOptions" to server.children("appointmentSubStatuses", c.int("appt_status_id")))
    },
    "api/get_partner_calling_sub_status.php" to { c ->
        ok("callingSubStatusOptions" to server.children("partnerCallingSubStatuses", c.int("calling_status_id")))
    }
)
