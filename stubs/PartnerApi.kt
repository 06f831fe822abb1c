// Stand-in for the app's server: the Partners tab's calls (api/partner_dashboard.php and, as the tab
// lands, its lists, detail, lookups and images).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun partnerRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/partner_dashboard.php" to { call ->
        val rank = call.user.s("rank")
        ok("showPartnerTeamCard" to (rank != "Executive"), "partnerTeamLink" to "${server.baseUrl}team/partners",
            "isSuperAdmin" to (rank == "Super Admin"))
    }
)
