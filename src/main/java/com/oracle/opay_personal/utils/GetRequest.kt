/*
 * Reads any URL with the token as a Bearer credential. It returns (true, raw body) on a 2xx
 * status, (false, error text) otherwise, as sendRequest words them.
 */
package com.oracle.opay_personal.utils

suspend fun getRequest(urlStr: String, token: String): Pair<Boolean, String> =
    sendRequest("GET", urlStr, token).let { (status, text) -> Pair(status in 200..299, text) }
