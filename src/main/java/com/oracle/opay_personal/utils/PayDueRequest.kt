/*
 * Settles the company's outstanding due.
 */
package com.oracle.opay_personal.utils

suspend fun payDueRequest(token: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/company/pay-due", token, "{}")
