/*
 * Reads incoming SMS while the profile screen waits for a password-change OTP, and writes the
 * first run of 4 to 8 digits that a message holds into otpInput, setting isAutoFilling so that
 * the form says where the code came from.
 */
package com.oracle.opay_personal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.compose.runtime.MutableState

class ProfileScreenReceiver(
    private val otpInput: MutableState<String>,
    private val isAutoFilling: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).joinToString("") { it.messageBody ?: "" }
        val code = Regex("\\d{4,8}").find(text)?.value ?: return
        otpInput.value = code
        isAutoFilling.value = true
    }
}
