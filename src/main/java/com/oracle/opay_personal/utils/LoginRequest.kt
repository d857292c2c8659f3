/*
 * First sign-in step: checks the password and the expected role, and has the server send an OTP to
 * the user's phone. No token exists yet.
 */
package com.oracle.opay_personal.utils

import org.json.JSONObject

suspend fun loginRequest(email: String, pass: String, expectedRole: String): Pair<Boolean, String> =
    postRequest("${ApiHelper.BASE_URL}/api/auth/login", "", JSONObject().put("email", email).put("password", pass).put("role", expectedRole).toString())
