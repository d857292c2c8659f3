/*
 * Second sign-in step: sends the OTP with the credentials; the raw body holds the token.
 */
package com.oracle.opay_personal.utils

import org.json.JSONObject

suspend fun verifyLoginRequest(email: String, pass: String, otp: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/auth/verify-login", "", JSONObject().put("email", email).put("password", pass).put("otp", otp).toString())
