/*
 * Deletes the resource at any URL with the token as a Bearer credential. It returns the raw body
 * or error text and the status code, as sendRequest gives them.
 */
package com.oracle.opay_personal.utils

suspend fun deleteRequest(urlStr: String, token: String): Pair<String, Int> =
    sendRequest("DELETE", urlStr, token).let { (status, text) -> Pair(text, status) }
