/*
 * Posts a JSON body to any URL, with the token as a Bearer credential when one is given. It returns
 * (true, raw body) on a 2xx status, (false, error text) otherwise, as sendRequest words them.
 */
package com.oracle.opay_personal.utils

suspend fun postRequest(urlStr: String, token: String, body: String): Pair<Boolean, String> =
    sendRequest("POST", urlStr, token, body).let { (status, text) -> Pair(status in 200..299, text) }
