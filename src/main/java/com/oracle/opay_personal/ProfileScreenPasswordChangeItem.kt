/*
 * Shows the password change form as one item of a lazy list. The class holds the caller's
 * MutableState objects, plus the scope, context, token and phone, and passes the same objects to
 * PasswordChangeContent, so the form and the caller share one set of state. The content lambda
 * runs inside a LazyItemScope, and AnimatedVisibility animates the card in and out whenever
 * showPasswordChange changes.
 */
package com.oracle.opay_personal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a reference supplied by the caller, so the class keeps no state of its own and
 * can be rebuilt without losing what was entered.
 */
internal class ProfileScreenPasswordChangeItem(
    private val showPasswordChange: MutableState<Boolean>,
    private val newPassword: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
    private val otpSent: MutableState<Boolean>,
    private val otpInput: MutableState<String>,
    private val isAutoFilling: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val otpLoading: MutableState<Boolean>,
    private val token: String,
    private val context: Context,
    private val phone: String
) {
    // Password change card, shown only while showPasswordChange is set
    val content: @Composable LazyItemScope.() -> Unit = {
        AnimatedVisibility(visible = showPasswordChange.value) {
            // The card spans the full width of the item and is outlined by a pink 1 dp border at
            // half alpha over a dark container.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Pink.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1438))
            ) {
                // The MutableState objects are passed as they are, not their current values, so
                // any write made inside the form is seen by this card and by the caller.
                PasswordChangeContent(
                    newPassword = newPassword,
                    isPasswordVisible = isPasswordVisible,
                    otpSent = otpSent,
                    otpInput = otpInput,
                    isAutoFilling = isAutoFilling,
                    context = context,
                    scope = scope,
                    otpLoading = otpLoading,
                    token = token,
                    showPasswordChange = showPasswordChange,
                    phone = phone
                )
            }
        }
    }
}
