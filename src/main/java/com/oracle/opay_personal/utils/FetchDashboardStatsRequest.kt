/*
 * Fetches the company's dashboard figures; the result rules are those of getRequest.
 */
package com.oracle.opay_personal.utils

suspend fun fetchDashboardStatsRequest(token: String): Pair<Boolean, String> =
    getRequest("${ApiHelper.BASE_URL}/api/company/dashboard-stats", token)
