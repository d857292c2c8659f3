/*
 * Lists the company's devices; the result rules are those of getRequest.
 */
package com.oracle.opay_personal.utils

suspend fun fetchDevicesRequest(token: String): Pair<Boolean, String> =
    getRequest("${ApiHelper.BASE_URL}/api/company/devices", token)
