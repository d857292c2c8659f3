/*
 * The app's start, run by `mvn -B test -Dtest=AppStart`: starts the backend stand-in, signs in as
 * its company owner, launches MainActivity with the token and prints every text on the screen.
 */
package com.oracle.opay_personal

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = Screen(launch(signIn("owner@example.com", "owner123", "company_owner")).get()).run {
        waitFor { has("owner@example.com") }
        texts().forEach(::println)
    }
}
