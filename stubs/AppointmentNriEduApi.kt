// Stand-in for the app's server: the Appointments tab's NRI and EDU lists and details.
package com.lorvonix.employee.stubs

import com.google.gson.JsonElement

fun appointmentNriEduRoutes(server: StubServer): Map<String, (Call) -> JsonElement> = mapOf()
