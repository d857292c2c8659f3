/*
 * Asks the server to send an OTP by SMS to the given phone, as the password change needs.
 */
package com.oracle.opay_personal.utils

import org.json.JSONObject

suspend fun sendOtpAuthRequest(phone: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/auth/send-otp", "", JSONObject().put("phone", phone).toString())
