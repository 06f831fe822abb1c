// Stand-in for the app's server: the Agent Data tab's calls (api/agent_data_dashboard.php, its list and
// its detail).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun agentRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/agent_data_dashboard.php" to { call ->
        ok("myAgentTotal" to server.table("agents").count { it.s("createdBy") == call.username },
            "showTeamAgentCard" to (call.user.s("rank") != "Executive"), "teamAgentLink" to "${server.baseUrl}team/agents")
    },
    // The user's own agents (those the dashboard counts), filtered by every parameter the app sends.
    "api/agent_data_list.php" to { c ->
        val rows = server.table("agents").filter {
            it.s("createdBy") == c.username && it.matches(c.str("search")) &&
                it.idIs("agentTypeId", c.int("agent_type")) && it.idIs("stateId", c.int("state")) &&
                it.idIs("locationId", c.int("location")) && it.idIs("callingStatusId", c.int("calling_status")) &&
                it.idIs("callingSubStatusId", c.int("calling_sub_status")) &&
                it.dateIn("callingDate", c.str("calling_date_from"), c.str("calling_date_to")) &&
                it.dateIn("callbackDate", c.str("callback_date_from"), c.str("callback_date_to")) &&
                it.matches(c.str("agent_name"), "customer") && it.matches(c.str("company_name"), "company")
        }
        paged(rows, c.int("page"), "agentTypeOptions" to server.table("partnerTypes"),
            "branchStateOptions" to server.table("states"), "callingStatusOptions" to server.table("partnerCallingStatuses"))
    },
    "api/agent_data_detail.php" to { c ->
        val row = server.table("agents").firstOrNull {
            it.get("id").asInt == c.int("id") && (c.str("source") == null || it.s("source") == c.str("source"))
        }
        if (row == null) fail("Agent not found")
        else ok("record" to row, "callingHistory" to (row.getAsJsonArray("callingHistory") ?: emptyList<JsonObject>()))
    }
)
