/*
 * Lists the company's agents; the result rules are those of getRequest.
 */
package com.oracle.opay_personal.utils

suspend fun fetchAgentsRequest(token: String): Pair<Boolean, String> =
    getRequest("${ApiHelper.BASE_URL}/api/company/agents", token)
