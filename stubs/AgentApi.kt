// Stand-in for the app's server: the Agent Data tab's calls (api/agent_data_dashboard.php and, as the
// tab lands, its list and detail).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun agentRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/agent_data_dashboard.php" to { call ->
        ok("myAgentTotal" to server.table("agents").count { it.s("createdBy") == call.username },
            "showTeamAgentCard" to (call.user.s("rank") != "Executive"), "teamAgentLink" to "${server.baseUrl}team/agents")
    }
)
