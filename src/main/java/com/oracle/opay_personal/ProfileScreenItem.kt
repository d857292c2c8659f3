/*
 * Renders an animated profile-editing card as one item of a lazy list, reading and writing state
 * that the caller owns through MutableState holders. Typed phone and company text goes straight
 * into editPhone and editCompany, so the caller sees every keystroke. Pressing save first sets
 * isSavingProfile to true, which disables the button, then launches saveProfile on the supplied
 * coroutine scope with the token, context and all shared states. The company field appears only
 * for one role, and a trailing spacer is drawn whether or not the card is visible.
 */
package com.oracle.opay_personal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps no state of its own: every MutableState passed in is shared with the caller, so this UI
 * recomposes on changes made elsewhere, and the same instances are forwarded to saveProfile.
 */
class ProfileScreenItem(
    private val showEditProfile: MutableState<Boolean>,
    private val roleStr: String,
    private val editPhone: MutableState<String>,
    private val editCompany: MutableState<String>,
    private val scope: CoroutineScope,
    private val isSavingProfile: MutableState<Boolean>,
    private val token: String,
    private val context: Context,
    private val profileJson: MutableState<JSONObject>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from a receiver of that
     * scope, such as inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Edit form is only shown while profile editing is toggled on
        AnimatedVisibility(visible = showEditProfile.value) {
            // The border uses the accent green at half opacity with 16dp corners over the dark
            // container colour.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        Green.copy(alpha = 0.5f),
                        RoundedCornerShape(16.dp)
                    ),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1438))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "প্রোফাইল আপডেট করুন",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(12.dp))
                    // The phone keyboard type only changes which soft keyboard is offered; it does
                    // not filter input, so pasted text of any kind still reaches editPhone.
                    OutlinedTextField(
                        value = editPhone.value,
                        onValueChange = { editPhone.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { PhoneLabel() },
                        colors = customTextFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    // Company name can only be edited by company owners
                    if (roleStr == "company_owner") {
                        // roleStr is a constructor val, so this branch is fixed for the object's
                        // lifetime; any other value, including an empty string, hides the field.
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = editCompany.value,
                            onValueChange = { editCompany.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { CompanyLabel() },
                            colors = customTextFieldColors()
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Setting isSavingProfile before launching disables the button on the next
                    // recomposition, so a quick second tap cannot start another save. Nothing in
                    // this composable sets it back to false, so the button stays disabled until
                    // some other holder of that state does.
                    Button(
                        onClick = {
                            isSavingProfile.value = true
                            scope.launch {
                                // The save runs in the caller's scope and lives only as long as
                                // that scope; cancelling the scope cancels the save.
                                saveProfile(
                                    token,
                                    context,
                                    editPhone,
                                    editCompany,
                                    profileJson,
                                    showEditProfile,
                                    isSavingProfile
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !isSavingProfile.value,
                        colors = ButtonDefaults.buttonColors(containerColor = Green)
                    ) {
                        // ButtonLabel receives the state holder itself rather than its current
                        // value.
                        ButtonLabel(isSavingProfile)
                    }
                }
            }
        }
        // This spacer sits outside AnimatedVisibility, so the 12dp gap stays even while the card
        // is hidden.
        Spacer(Modifier.height(12.dp))
    }
}
