/*
 * The launcher activity: shows the profile screen for the sign-in token that its intent carries in
 * the "token" extra, and finishes when the user logs out.
 */
package com.oracle.opay_personal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra("token") ?: ""
        setContent { ProfileScreen(token) { finish() } }
    }
}
