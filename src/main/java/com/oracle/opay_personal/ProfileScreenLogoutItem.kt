/*
 * Shows a full-width logout button as one item of a lazy list, after a 16 dp spacer that separates
 * it from the items above. A click goes straight to the caller's onLogout callback, and the class
 * does no logout work itself.
 */
package com.oracle.opay_personal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ProfileScreenLogoutItem(
    private val onLogout: () -> Unit
) {
    /**
     * The spacer and the button are emitted in a single item lambda, so they scroll together and
     * keep this order.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF140D2B)),
            border = BorderStroke(1.dp, Color(0xFFFF5252).copy(alpha = 0.5f)),
            content = { LogoutButtonContent() }
        )
    }
}
