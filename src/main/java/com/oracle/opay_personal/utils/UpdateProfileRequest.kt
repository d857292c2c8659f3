/*
 * Saves the signed-in user's phone and company name; the raw body is the updated profile.
 */
package com.oracle.opay_personal.utils

import org.json.JSONObject

suspend fun updateProfileRequest(token: String, phone: String, companyName: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/auth/update-profile", token, JSONObject().put("phone", phone).put("companyName", companyName).toString())
