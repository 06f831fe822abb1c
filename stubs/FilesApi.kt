// Stand-in for the app's server: the Files tab's calls (api/files_dashboard.php and, as the tab
// lands, its lists and details).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun filesRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/files_dashboard.php" to { call ->
        ok("sal" to server.table("filesSal").size, "senp" to server.table("filesSenp").size,
            "sep" to server.table("filesSep").size, "nri" to server.table("filesNri").size,
            "edu" to server.table("filesEdu").size, "showTeamCard" to (call.user.s("rank") != "Executive"))
    }
)
