/*
 * The password change form inside its card: a new password with show/hide, a button that sends an
 * OTP to the user's phone, and once it is sent, the OTP field (filled by ProfileScreenReceiver when
 * the SMS arrives) and the confirm button. Every answer is shown as a toast; a changed password
 * clears the form and closes the card.
 */
package com.oracle.opay_personal

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.oracle.opay_personal.utils.ApiHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state is hoisted: ProfileScreen passes in the same MutableState objects it owns, so writes
 * here recompose this form and the card around it. ProfileScreenReceiver writes to otpInput and
 * isAutoFilling. The token authorises the change, and phone is the number the OTP is sent to.
 */
@Composable
fun PasswordChangeContent(
    newPassword: MutableState<String>,
    isPasswordVisible: MutableState<Boolean>,
    otpSent: MutableState<Boolean>,
    otpInput: MutableState<String>,
    isAutoFilling: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    otpLoading: MutableState<Boolean>,
    token: String,
    showPasswordChange: MutableState<Boolean>,
    phone: String
) {
    Column(Modifier.padding(16.dp)) {
        Text("পাসওয়ার্ড পরিবর্তন করুন", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("নতুন পাসওয়ার্ড") },
            visualTransformation = if (isPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
                    Text(if (isPasswordVisible.value) "লুকান" else "দেখান", color = Pink)
                }
            },
            colors = customTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        // The OTP can be sent again, e.g. when the SMS did not arrive; the receiver stays registered.
        Button(
            onClick = {
                otpLoading.value = true
                scope.launch {
                    // On failure otpSent keeps its old value, so after an earlier successful send
                    // the OTP field stays open and only the toast shows the error text.
                    val (ok, response) = ApiHelper.sendOtpAuth(phone)
                    // otpLoading is cleared before ok is checked, so both buttons become usable
                    // again on either outcome. Both buttons share otpLoading, so neither can start
                    // while a send or a confirm is running.
                    otpLoading.value = false
                    if (ok) otpSent.value = true
                    Toast.makeText(context, if (ok) "OTP পাঠানো হয়েছে" else response, Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !otpLoading.value && newPassword.value.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = Pink)
        ) {
            // Loading takes priority over sent: during a resend the label shows the waiting text,
            // not the resend text.
            Text(if (otpLoading.value) "অপেক্ষা করুন..." else if (otpSent.value) "আবার OTP পাঠান" else "OTP পাঠান")
        }
        if (otpSent.value) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = otpInput.value,
                onValueChange = { otpInput.value = it; isAutoFilling.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("OTP কোড") },
                colors = customTextFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            if (isAutoFilling.value) Text("SMS থেকে কোড বসানো হয়েছে", color = Green)
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    otpLoading.value = true
                    scope.launch {
                        // The values are read when the coroutine runs, so the request carries
                        // whatever the fields held at the moment of the click.
                        val (ok, response) = ApiHelper.changePassword(token, newPassword.value, otpInput.value)
                        otpLoading.value = false
                        // Unlike the send button, this shows the server's text on success as well
                        // as on failure.
                        Toast.makeText(context, response, Toast.LENGTH_LONG).show()
                        // otpSent is not reset here. When the card is reopened it shows the empty
                        // OTP field and the resend label, and the receiver registration in
                        // ProfileScreen, which is keyed on otpSent, stays in place.
                        if (ok) {
                            newPassword.value = ""
                            otpInput.value = ""
                            isAutoFilling.value = false
                            isPasswordVisible.value = false
                            showPasswordChange.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !otpLoading.value && otpInput.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Green)
            ) {
                Text("নিশ্চিত করুন", color = Color.Black)
            }
        }
    }
}
