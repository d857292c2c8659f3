/*
 * Unregisters a ProfileScreenReceiver when the DisposableEffect that returns this object leaves
 * composition.
 */
package com.oracle.opay_personal

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ProfileScreenReceiverDisposable(
    private val context: Context,
    private val receiver: ProfileScreenReceiver,
    private val otpSent: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver is only registered once an OTP has been sent
        if (otpSent.value) {
            try {
                // Any exception thrown while unregistering is swallowed, so disposal never fails.
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
    }
}
