// Stand-in for the app's server: the Files tab's calls (api/files_dashboard.php and the five
// api/files_*_list.php and api/files_*_detail.php).
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

/** The files tables by the type in their api/files_<type>_*.php paths. */
val FILES_TABLES = mapOf("sal" to "filesSal", "senp" to "filesSenp", "sep" to "filesSep",
    "nri" to "filesNri", "edu" to "filesEdu")

fun filesRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf(
    "api/files_dashboard.php" to { call ->
        ok("sal" to server.table("filesSal").size, "senp" to server.table("filesSenp").size,
            "sep" to server.table("filesSep").size, "nri" to server.table("filesNri").size,
            "edu" to server.table("filesEdu").size, "showTeamCard" to (call.user.s("rank") != "Executive"))
    },
    *FILES_TABLES.flatMap { (type, table) ->
        listOf<Pair<String, (Call) -> JsonElement>>(
            "api/files_${type}_list.php" to { c ->
                val rows = server.table(table).filter {
                    it.matches(c.str("search")) && it.idIs("bankId", c.int("bank")) &&
                        it.idIs("productId", c.int("product")) && it.idIs("statusId", c.int("status_filter"))
                }
                paged(rows, c.int("page"), "bankOptions" to server.table("filesBanks"),
                    "productOptions" to server.table("filesProducts"), "statusOptions" to server.table("filesStatuses"))
            },
            "api/files_${type}_detail.php" to { c ->
                val r = server.table(table).firstOrNull { it.get("id").asInt == c.int("id") }
                if (r == null) fail("Record not found") else ok("record" to r,
                    "statusHistory" to r.getAsJsonArray("statusHistory"), "bankAccounts" to r.getAsJsonArray("bankAccounts"),
                    "relationBanks" to r.getAsJsonArray("relationBanks"),
                    *callInfo(server.databaseRecord(r.get("databaseId")?.asInt)))
            }
        )
    }.toTypedArray()
)
