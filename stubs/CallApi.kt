// Stand-in for the app's server: the calls that change a database record (api/update_calling_status.php
// and api/save_call_log.php), filled as their issues land.
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun callRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf()
