// Stand-in for the app's server: the Database tab's NRI and EDU lists and details.
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun databaseNriEduRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf()
