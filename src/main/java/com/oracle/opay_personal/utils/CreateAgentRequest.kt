/*
 * Adds an agent to the signed-in owner's company.
 */
package com.oracle.opay_personal.utils

import org.json.JSONObject

suspend fun createAgentRequest(token: String, name: String, email: String, phone: String, pass: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/company/agents", token, JSONObject().put("name", name).put("email", email).put("phone", phone).put("password", pass).toString())
